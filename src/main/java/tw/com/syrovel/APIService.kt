/*
 * Talks to the monitor API over Retrofit: login posts credentials and, on success, stores the
 * returned token and user info in shared top-level state, which writeData and updateDevice read.
 * Those two return early while loginToken is empty or device is null. Every call builds a new
 * Retrofit client from apiBaseUrl with no converter factory, so requests and responses travel as
 * raw RequestBody and ResponseBody. JSON is built with JSONObject and parsed with Gson, results
 * are handled on the main dispatcher, and network failures are logged and the call returns.
 */
package tw.com.syrovel

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

// The monitor API's address: one setting for login, writeData and updateDevice.
var apiBaseUrl: String = "https://monitor-api.example"

interface APIServiceLogin {
    /**
     * Posts the JSON credentials with no header map, unlike the other two endpoints, since no
     * token exists yet.
     */
    @POST("api/login")
    suspend fun login(@Body body: RequestBody): Response<ResponseBody>
}

interface APIService {
    /**
     * Creates a monitoring record; the Authorization header comes from getHeaderMap.
     */
    @POST("api/records")
    suspend fun createRecord(
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>
}

interface APIServiceUpdateDevice {
    /**
     * {id} is filled from the id argument, which updateDevice passes as device's id.
     */
    @PUT("api/devices/{id}")
    suspend fun updateDevice(
        @Path("id") id: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>
}

/**
 * Suspends on the network call in the caller's dispatcher, then switches to Main to apply the
 * result.
 */
suspend fun login(context: Context, id: String, pwd: String) {
    val retrofitClient =
        Retrofit.Builder().baseUrl(apiBaseUrl)
            .build()
    val apiLogin = retrofitClient.create(APIServiceLogin::class.java)
    val response: Response<ResponseBody>

    // construct the message you want
    val jsonObj = JSONObject()
    jsonObj.put("id", id)
    jsonObj.put("password", pwd)

    val jsonObjString = jsonObj.toString()

    // make the request body
    val requestBody = jsonObjString.toRequestBody("application/json".toMediaTypeOrNull())
    // make the request; with the API unreachable, userData stays as it was
    response = try {
        // Only IOException, such as no connection, is caught; an HTTP error status still returns
        // normally and is logged in the else branch below.
        apiLogin.login(requestBody)
    } catch (ex: IOException) {
        Log.e("login RETROFIT_ERROR", ex.toString())
        return
    }

    // On the main dispatcher, so loginToken, userData and initTime are written on the main thread.
    withContext(Main) {
        if(response.isSuccessful) {
            val parser: JsonParser = JsonParser()
            val gson: Gson = GsonBuilder().setPrettyPrinting().create()
            // The body is parsed into a JSON tree and re-serialised with pretty printing before
            // Gson maps it to UserEntity.UserInfo; an OkHttp body can be read only once.
            val prettyJson: String = gson.toJson(parser.parse(response.body()?.string()))
            val userInfo=  Gson().fromJson(prettyJson, UserEntity.UserInfo::class.java)

            // processing the response about login
            loginToken = userInfo.token
            userData = userInfo

            // Credentials go under loginId and loginPwd in the private mySettings preferences.
            val sp = context.getSharedPreferences("mySettings", Context.MODE_PRIVATE)
            val editor = sp.edit()
            //存數據
            editor.putString("loginId", id)
            editor.putString("loginPwd", pwd)
            //提交
            editor.commit()

            // the response carries the login token, so it is not logged
            Log.d(TAG, "login succeeded")
            // set the init time after doLogin
            initTime = Date()
        }else {
            Log.e("login RETROFIT_ERROR", response.code().toString())
        }
    }

}

/**
 * Sends one record with the device id and lastOnlineTimeTotal; the data argument is not read here.
 */
suspend fun writeData(context: Context, data: MonitorData) {
    //  The loginToken is empty, it means we didn't login yet
    if (loginToken == "") {
        Log.d(TAG, "login Token is empty")
        return
    }

    // device is null, it means the media does not login yet
    if (device == null) {
        return
    }

    val retrofitClient =
        Retrofit.Builder().baseUrl(apiBaseUrl)
            .build()
    val apiService = retrofitClient.create(APIService::class.java)
    val response: Response<ResponseBody>
    // construct the message you want
    val jsonObj = JSONObject()
    // device was checked non-null just above.
    jsonObj.put("device", device!!.id)
    jsonObj.put("onlineTimeTotal", lastOnlineTimeTotal.toString())

    val jsonObjString = jsonObj.toString()

    // make the request body
    val requestBody = jsonObjString.toRequestBody("application/json".toMediaTypeOrNull())
    // make the request
    val headerMap = getHeaderMap()
    response = try {
        apiService.createRecord(headerMap, requestBody)
    } catch (ex: IOException) {
        Log.e("RETROFIT_ERROR", ex.toString())
        return
    }

    withContext(Main) {
        if(response.isSuccessful) {
            val parser: JsonParser = JsonParser()
            val gson: Gson = GsonBuilder().setPrettyPrinting().create()
            val prettyJson: String = gson.toJson(parser.parse(response.body()?.string()))
            // Success only logs the response; nothing is stored.
            Log.d("Pretty Printed JSON :", prettyJson)
        }else {
            Log.e("RETROFIT_ERROR", response.code().toString())
        }
    }
}

/**
 * Not suspend: the body is built on the caller's thread and the request runs in a new IO
 * coroutine, so this returns before the response arrives.
 */
fun updateDevice(data: MonitorData) {
    //  The loginToken is empty, it means we didn't login yet
    if (loginToken == "") {
        Log.d(TAG, "login Token is empty")
        return
    }

    // device is null, it means the media does not login yet
    if (device == null) {
        return
    }

    val retrofitClient =
        Retrofit.Builder().baseUrl(apiBaseUrl)
            .build()
    val apiService = retrofitClient.create(APIServiceUpdateDevice::class.java)
    // construct the message you want
    val jsonObj = JSONObject()
    jsonObj.put("mac1", data.mac1)
    jsonObj.put("mac2", data.mac2)
    jsonObj.put("onlineTimeTotal", lastOnlineTimeTotal.toString())
    // status is always sent as the string "1".
    jsonObj.put("status", "1")
    jsonObj.put("androidVersion",data.android_version)
    jsonObj.put("memTotal",data.memTotal)
    jsonObj.put("memFree",data.memFree)
    jsonObj.put("memUsed",data.memUsed)

    jsonObj.put("spaceTotal",data.spaceTotal)
    jsonObj.put("spaceFree",data.spaceFree)
    jsonObj.put("spaceUsed",data.spaceUsed)
    // rebootTime comes from shared state, not from data.
    jsonObj.put("rebootTime",rebootTime)

    val jsonObjString = jsonObj.toString()

    // make the request body
    val requestBody = jsonObjString.toRequestBody("application/json".toMediaTypeOrNull())
    // make the request
    CoroutineScope(Dispatchers.IO).launch {
        val headerMap = getHeaderMap()
        val response: Response<ResponseBody> = try {
            // device is read again when the coroutine runs, not when the guard above checked it.
            apiService.updateDevice(device!!.id, headerMap, requestBody)
        } catch (ex: IOException) {
            Log.e("update device RETROFIT_ERROR", ex.toString())
            return@launch
        }
        withContext(Main) {
            if(response.isSuccessful) {
                val parser: JsonParser = JsonParser()
                val gson: Gson = GsonBuilder().setPrettyPrinting().create()
                val prettyJson: String = gson.toJson(parser.parse(response.body()?.string()))
                Log.d("update device Pretty Printed JSON :", prettyJson)
            }else {
                Log.e("update device RETROFIT_ERROR", response.code().toString())
            }
        }
    }
}

/**
 * Builds the auth header from the current loginToken, e.g. loginToken "abc" gives Authorization:
 * Token abc.
 */
private fun getHeaderMap() : MutableMap<String, String> {
    val headerMap = mutableMapOf<String, String>()
    headerMap.put("Authorization", "Token " + loginToken)
    return headerMap
}
