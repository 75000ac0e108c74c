package sk.talberel.babygames.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    // -Dapi.url points the app at another server, such as the stand-in in stubs/.
    private val API_URL = System.getProperty("api.url", "https://service.example/api/")

    /**
     * Created once, when the object is first used. Retrofit requires the base URL to end with a
     * slash.
     */
    val apiService: ApiService = retrofit().create(ApiService::class.java)

    private fun retrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(API_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient())
            .build()
    }
}
