/*
 * Checks which return types LiveDataCallAdapterFactory accepts, using the real generic return type
 * of an Api method.
 */
package com.solnevik.rhythm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.reflect.TypeToken;
import com.solnevik.rhythm.beans.BaseListBean;
import com.solnevik.rhythm.beans.TemplateBean;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class LiveDataCallAdapterFactoryTest {
    /** An Api method's LiveData gives its inner type; any other return type is refused outright. */
    @Test
    public void adaptsLiveDataAndRefusesOtherTypes() throws Exception {
        LiveDataCallAdapterFactory factory = new LiveDataCallAdapterFactory();
        // get() takes a Retrofit instance, and building one needs only a base URL.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/api/").build();
        Type liveData = Api.class.getMethod("getTemplate", String.class, String.class, int.class).getGenericReturnType();
        // responseType is the LiveData's type argument, BaseListBean<TemplateBean>, not the
        // LiveData type itself.
        assertEquals(new TypeToken<BaseListBean<TemplateBean>>() { }.getType(),
                factory.get(liveData, new Annotation[0], retrofit).responseType());
        Type call = new TypeToken<Call<String>>() { }.getType();
        // Both a Call and a plain class throw IllegalStateException instead of returning null,
        // which Retrofit would take as a cue to try another factory.
        assertThrows(IllegalStateException.class, () -> factory.get(call, new Annotation[0], retrofit));
        assertThrows(IllegalStateException.class, () -> factory.get(String.class, new Annotation[0], retrofit));
    }
}
