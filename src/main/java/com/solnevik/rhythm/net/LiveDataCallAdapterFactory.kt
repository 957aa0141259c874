/*
 * Supplies LiveDataCallAdapter to Retrofit and passes it the LiveData's type argument, which is
 * the type the converter decodes.
 */
package com.solnevik.rhythm.net

import androidx.lifecycle.LiveData

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.CallAdapter
import retrofit2.CallAdapter.Factory
import retrofit2.Retrofit

class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit
    ): CallAdapter<*, *>? {

        // Any service method that does not return LiveData makes this throw, so every Api method
        // must return it.
        if (Factory.getRawType(returnType) != LiveData::class.java) {
            throw IllegalStateException("return type must be parameterized")
        }


        // For LiveData<BaseBean<VersionBean>> this gives BaseBean<VersionBean>.
        val observableType = Factory.getParameterUpperBound(0, returnType as ParameterizedType)

        return LiveDataCallAdapter<Any>(observableType)
    }

}
