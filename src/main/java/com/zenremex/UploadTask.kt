package com.zenremex

/** One ready task of the upload queue, as its native side lists it. */
data class UploadTask(val id: String, val taskType: String, val filePath: String)
