/*
 * Stand-in for Firebase's FirebaseApp and FirebaseOptions, which no registry here serves. It keeps
 * the options and the application context, from which the auth and database stand-ins work.
 */
package com.google.firebase

import android.content.Context

data class FirebaseOptions(val apiKey: String = "", val applicationId: String = "", val databaseUrl: String = "", val projectId: String = "") {
    class Builder {
        private var options = FirebaseOptions()
        fun setApiKey(value: String) = apply { options = options.copy(apiKey = value) }
        fun setApplicationId(value: String) = apply { options = options.copy(applicationId = value) }
        fun setDatabaseUrl(value: String) = apply { options = options.copy(databaseUrl = value) }
        fun setProjectId(value: String) = apply { options = options.copy(projectId = value) }
        fun build() = options
    }
}

class FirebaseApp private constructor(val context: Context, val options: FirebaseOptions, val name: String) {
    companion object {
        fun initializeApp(context: Context, options: FirebaseOptions, name: String) = FirebaseApp(context.applicationContext, options, name)
    }
}
