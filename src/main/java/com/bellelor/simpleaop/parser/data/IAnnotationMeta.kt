package com.bellelor.simpleaop.parser.data

/**
 * 注解元数据接口，用于存储注解的元数据信息
 * Annotation metadata interface, used to store metadata information of annotations
 * 
 * 作用：定义注解元数据的基本接口，统一管理不同类型的注解元数据
 * Purpose: Define the basic interface for annotation metadata, uniformly managing different types of annotation metadata
 * 
 * @see InsertMeta 插入元数据 | Insert metadata
 * @see ProxyMeta 代理元数据 | Proxy metadata
 * @see TargetClassMeta 目标类元数据 | Target class metadata
 * @see MatchRuleMeta 匹配规则元数据 | Match rule metadata
 * @see FieldMeta 字段元数据 | Field metadata
 * @see ImplementInterfaceMeta 实现接口元数据 | Implement interface metadata
 */
interface IAnnotationMeta
