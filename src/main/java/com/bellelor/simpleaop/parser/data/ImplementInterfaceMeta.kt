package com.bellelor.simpleaop.parser.data

import com.bellelor.simpleaop.api.annotations.InterfaceScope

/**
 * 接口实现元数据，用于存储接口实现相关的元数据信息
 * Interface implementation metadata, used to store metadata information related to interface implementation
 *
 * 作用：存储接口实现相关的元数据，包括接口名称和接口作用域
 * Purpose: Store metadata related to interface implementation, including interface name and interface scope
 *
 * @property interfaceName 接口名称 | Interface name
 * @property scope 接口作用域 | Interface scope
 */
class ImplementInterfaceMeta(val interfaceName: String, val scope: InterfaceScope): IAnnotationMeta
