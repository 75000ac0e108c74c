/*
 * Posts a JSON body to the app-data path and suspends until Retrofit parses an AppData.Response.
 */
package sk.talberel.babygames.api

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("app-data")
    suspend fun getAppData(@Body param: JsonObject): AppData.Response
}
