/*
 * Reads the raw resource as text and deserializes it with a new Gson into the caller's Type; use
 * closes the reader even if parsing throws.
 */
package com.st.dit.etnablemodule.utils

import android.content.Context
import androidx.annotation.RawRes
import com.google.gson.Gson
import java.lang.reflect.Type

class JSonMapLoader(private val context: Context, @RawRes private val resourceId: Int) : MapLoader {

    override fun <T> load(typeOf: Type): T {
        context.resources.openRawResource(resourceId).bufferedReader()
            .use { return Gson().fromJson(it.readText(), typeOf) }
    }

}
