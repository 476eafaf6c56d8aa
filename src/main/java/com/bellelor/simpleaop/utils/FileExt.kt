/*
 * File extension helpers for deleting files and directory trees, measuring their size and walking
 * or searching their children.
 */
package com.bellelor.simpleaop.utils

import java.io.File

/**
 * 删除文件
 */
fun File.deleteFile(): Boolean {
    // isFile is false for a directory or a path that does not exist, so both give false here.
    return if (isFile) {
        if (this.exists()) {
            this.delete()
        } else {
            true
        }
    } else {
        false
    }
}

/*
 * 删除文件目录
 */
fun File.deleteDir(): Boolean {
    // Deletes depth first and stops at the first child that fails, leaving any children already
    // deleted gone; a null listing gives false.
    return if (isDirectory) {
        listFiles()?.run {
            for (file in this) {
                val success = file.deleteDir()
                if (!success) {
                    return false
                }
            }
            this@deleteDir.delete()
        } ?: false
    } else {
        // A path that is neither a directory nor a file, such as a missing one, ends up returning
        // false through deleteFile.
        this.deleteFile()
    }
}

/**
 * 获取文件大小，包含目录
 */
fun File.getFolderSize(): Long {
    if (isFile) {
        return length()
    }

    // A missing path or unreadable directory has a null listing and counts as 0.
    var size: Long = 0
    listFiles()?.run {
        for (file in this) {
            size += file.getFolderSize()
        }
    }

    return size
}

/**
 * 根据名称查找是否存在
 */
fun File.findFileByName(fileName: String): File? {

    // Only direct children are checked, not nested directories, and the first name match wins.
    this.listFiles()?.run {
        for (file in this) {
            if (file.name == fileName) {
                return file
            }
        }
    }

    return null
}

/**
 * 在当前文件搜索所有对应文件
 * @param callback 回调
 */
fun File.eachAllChildFile(callback: (File) -> Unit) {
    // Directories are walked but never passed to callback; only non-directory entries reach it.
    this.listFiles()?.run {
        for (file in this) {
            if (file.isDirectory) {
                file.eachAllChildFile(callback)
            } else {
                callback.invoke(file)
            }
        }
    }
}

/**
 * 在当前文件搜索所有对应文件
 */
fun File.allChildFile(files: MutableList<File> = mutableListOf()): List<File> {
    this.listFiles()?.run {
        for (file in this) {
            if (file.isDirectory) {
                // The same list is passed down, so every level appends into the one list that is
                // finally returned.
                file.allChildFile(files)
            } else {
                files.add(file)
            }
        }
    }
    return files
}
