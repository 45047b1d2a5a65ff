/*
 * Runs blocking OkHttp GET, POST, XML and multipart calls and turns every outcome, including
 * thrown exceptions, into a ServiceResponse instead of throwing. Each call picks one of two
 * clients through pickClient: mDefaultClient, and mTrustingClient, which starts as the same
 * instance and can be reassigned. Successful bodies go through cleanJsonObject, which unwraps a
 * "d" field for JSON media types, and makeCallXML feeds XML bodies into a SAX handler. The nested
 * interceptors add request headers and thread traffic tags, or rewrite response cache headers.
 */
package com.tornelia.icedroidplus.core.global.utility

import android.content.Context
import android.net.TrafficStats
import android.os.Build
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse
import com.tornelia.icedroidplus.core.utility.xml.XMLResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * The default client caches under cacheDir/http-cache, capped at 10 * 1024 * 1024 = 10,485,760
 * bytes. Interceptors run in the order added, so the logger sees the headers that
 * TokenHeaderInterceptor has already set.
 */
open class IceClient @JvmOverloads constructor(private val mContext: Context,
                val mDefaultClient: OkHttpClient = OkHttpClient.Builder()
                    .cache(Cache(File(mContext.cacheDir, "http-cache"),10L * 1024 * 1024)) // 10 MB
                    .addInterceptor(TokenHeaderInterceptor(mContext))
                    .addInterceptor(HttpLoggingInterceptor(IceHttpLogger()).apply {
                        /**
                         * BASIC logs only request and response lines until setLoggingEnabled
                         * changes the level.
                         */
                        level = HttpLoggingInterceptor.Level.BASIC
                    })
                    .readTimeout(DEFAULT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(DEFAULT_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .connectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build()) {

    // Until a caller assigns another client, passing trustingClient = true uses this same default
    // instance.
    var mTrustingClient: OkHttpClient = mDefaultClient

    // Both lists are joined, so when the two clients are one instance the same logger is set
    // twice, with the same result. A replacement trusting client with no HttpLoggingInterceptor in
    // its interceptors list is left alone. Neither branch restores BASIC.
    fun setLoggingEnabled(enabled: Boolean) {
        (mDefaultClient.interceptors + mTrustingClient.interceptors)
            .filterIsInstance<HttpLoggingInterceptor>()
            .forEach {
                if(enabled) {
                    it.level = HttpLoggingInterceptor.Level.BODY
                } else {
                    it.level = HttpLoggingInterceptor.Level.NONE
                }
            }
    }

    @JvmOverloads
    fun postXML(url: String, xml: String?, trustingClient: Boolean = false): ServiceResponse {
        return post(url, xml, XML, trustingClient)
    }

    @JvmOverloads
    open fun post(url: String, bodyString: String?, contentType: MediaType = JSON, trustingClient: Boolean = false): ServiceResponse {
        // A null body becomes an empty string, encoded with the charset of contentType (UTF-8 for
        // both JSON and XML).
        return post(url, bodyString.orEmpty().toRequestBody(contentType), contentType, stripCharsetWorkaround = false, trustingClient = trustingClient)
    }

    @JvmOverloads
    open fun post(url: String, body: RequestBody, contentType: MediaType = JSON, stripCharsetWorkaround: Boolean = false,
                  trustingClient: Boolean = false): ServiceResponse {
        // Created before the try so the catch path can still fill in and return it.
        val serviceResponse = ServiceResponse()
        try {
            val request = Request.Builder()
                .url(url)
                .post(body)
                .apply {
                    // For example, JSON gives the header value "application/json" here and
                    // "application/json; charset=UTF-8" in the else branch.
                    if (stripCharsetWorkaround) {
                        // Send the content type without its charset parameter
                        header("Content-Type", "${contentType.type}/${contentType.subtype}")
                    }
                    else {
                        header("Content-Type", contentType.toString())
                    }
                }
                .build()

            // execute() blocks the calling thread, and use closes the response even when reading
            // the body throws.
            pickClient(trustingClient).newCall(request).execute().use { response ->
                serviceResponse.mResponseCode = response.code
                serviceResponse.mHeaderFields = response.headers.toMultimap()

                val responseBody = response.body
                if (responseBody != null) {
                    // Only 2xx bodies go through cleanJsonObject, and the choice is keyed on the
                    // request's contentType, not the response's. Error bodies are kept raw.
                    if (response.isSuccessful) {
                        serviceResponse.mResponse = cleanJsonObject(responseBody.string(), contentType)
                    } else {
                        serviceResponse.mResponse = responseBody.string()
                    }

                    // Check for success code in json to see if the 200 is really a success
                    if (serviceResponse.success() && !Utility.isStringNullOrEmpty(serviceResponse.mResponse)) {
                        try {
                            val jsonResponse = JSONObject(serviceResponse.mResponse)
                            val successCapitalized = jsonResponse.optBoolean("Success", true)
                            val successLowercase = jsonResponse.optBoolean("success", true)

                            if (!(successCapitalized && successLowercase)) {
                                // There was a failure even though we got a 200 response
                                serviceResponse.setError(serviceResponse.mResponse)
                            }
                        } catch (ex: JSONException) {
                            // Do nothing
                        }
                    }
                    responseBody.close()
                }
            }
        } catch (ex: Exception) {
            // Any exception lands here, including a malformed url rejected by Request.Builder. The
            // response code -1 tells callers that no HTTP reply was read.
            IceLogger.e(TAG, "Failure", ex)
            serviceResponse.setError(ex.message)
            serviceResponse.mResponseCode = -1
        }

        // Of the HTTP error codes, only 500 copies the body into the error here. Other non-2xx
        // codes leave the error untouched in this method.
        if (serviceResponse.mResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
            serviceResponse.setError(serviceResponse.mResponse)
        }

        return serviceResponse
    }

    @JvmOverloads
    open fun get(url: String, contentType: MediaType = JSON, trustingClient: Boolean = false, cacheControl: CacheControl = CacheControl.Builder().build()): ServiceResponse {
        val serviceResponse = ServiceResponse()
        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .cacheControl(cacheControl)
                .build()

            pickClient(trustingClient).newCall(request).execute().use { response ->
                serviceResponse.mResponseCode = response.code
                serviceResponse.mHeaderFields = response.headers.toMultimap()

                val responseBody = response.body
                if (responseBody != null) {
                    if (response.isSuccessful) {
                        serviceResponse.mResponse = cleanJsonObject(responseBody.string(), contentType)
                    } else {
                        serviceResponse.mResponse = responseBody.string()
                    }
                    responseBody.close()
                }
            }
        } catch (e: Exception) {
            // Only the message is recorded. mResponseCode keeps whatever value it had when the
            // exception was thrown, which is the HTTP code if the failure came while reading the
            // body.
            IceLogger.e(TAG, "Failure", e)
            serviceResponse.setError(e.message)
        }

        if (serviceResponse.mResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
            serviceResponse.setError(serviceResponse.mResponse)
        }

        return serviceResponse
    }

    /**
     * makeCallXML - used to Post and XML request to the server.
     */
    fun makeCallXML(url: String, xml: String): ServiceXmlResponse {
        // Post the XML request
        val serviceResponse = postXML(url, xml, trustingClient = true)
        // XMLResponse is passed to parseXml as the DefaultHandler, so it collects whatever the SAX
        // parse reports.
        val xmlResponse = XMLResponse()
        val serviceXmlResponse = ServiceXmlResponse()

        // place the response into the ServiceXmlResponse so we can throw stuff back
        serviceXmlResponse.mXmlResponse = xmlResponse
        // The XML media type has subtype "xml", so cleanJsonObject passed the body through
        // unchanged.
        serviceXmlResponse.mResponseCode = serviceResponse.mResponseCode

        // if the service call was successful
        if (serviceResponse.mResponseCode == HttpURLConnection.HTTP_OK) {
            // convert the response string to bytes and save it to a stream.
            val dis = ByteArrayInputStream(serviceResponse.mResponse.toByteArray(StandardCharsets.UTF_8))

            // parse the xml response so we can handle the XML response
            parseXml(dis, xmlResponse)
        } else {
            // Any code other than exactly 200, including 201 or -1 from a transport failure, lands
            // here. No parse is attempted.
            serviceXmlResponse.setError(serviceResponse.mError)
        }

        return serviceXmlResponse
    }

    // The body is stored raw: there is no cleanJsonObject and no JSON success check. The
    // Content-Type comes from the MultipartBody itself.
    fun sendMultiPartPost(url: String, body: MultipartBody): ServiceResponse {
        val serviceResponse = ServiceResponse()
        try {
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // Multi-part posts always use the trusting client
            pickClient(true).newCall(request).execute().use { response ->
                serviceResponse.mResponseCode = response.code
                serviceResponse.mHeaderFields = response.headers.toMultimap()

                val responseBody = response.body
                if (responseBody != null) {
                    serviceResponse.mResponse = responseBody.string()
                    responseBody.close()
                }
            }
        } catch (ex: Exception) {
            IceLogger.e(TAG, "Failure", ex)
            serviceResponse.setError(ex.message)
            // Same -1 marker as post for a call that never produced an HTTP reply.
            serviceResponse.mResponseCode = -1
        }

        if (serviceResponse.mResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
            serviceResponse.setError(serviceResponse.mResponse)
        }

        return serviceResponse
    }

    private fun pickClient(trustingClient: Boolean): OkHttpClient {
        return if(trustingClient) {
            mTrustingClient
        } else {
            mDefaultClient
        }
    }

    companion object {

        const val TAG = "IceClient"

        const val DEFAULT_READ_TIMEOUT_MS = 60000L  // 1 min
        const val DEFAULT_WRITE_TIMEOUT_MS = 60000L // 1 min
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 10000L // 10 sec

        /**
         * Compared against MediaType.subtype in cleanJsonObject. For example, "application/json;
         * charset=UTF-8" has the subtype "json".
         */
        const val JSON_TYPE = "json"
        const val XML_TYPE = "xml"

        // Media types
        @JvmField
        val JSON = "application/json; charset=UTF-8".toMediaType()
        @JvmField
        val XML = "text/xml; charset=UTF-8".toMediaType()

        // Headers
        const val ICE_TOKEN_KEY = "x-ice-appid"
        const val ICE_OS_VERSION_KEY = "x-ice-osversion"

        /**
         * Errors are logged and not rethrown, so the handler keeps whatever it collected before
         * the failure. The caller still sees the original response code.
         */
        private fun parseXml(dis: InputStream, obj: DefaultHandler) {
            try {
                val saxFactory = SAXParserFactory.newInstance()
                try {
                    // Do not resolve external entities from the server response
                    saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    // setFeature can throw for parsers that lack a feature. The broad catch lets
                    // parsing go ahead with the parser's defaults.
                    saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (e: Exception) {
                    // Parser does not support these features
                }
                val saxParser = saxFactory.newSAXParser()
                saxParser.parse(dis, obj)
            } catch (e: ParserConfigurationException) {
                IceLogger.e(TAG, "Failure", e)
            } catch (e: SAXException) {
                IceLogger.e(TAG, "Failure", e)
            } catch (e: IOException) {
                IceLogger.e(TAG, "Failure", e)
            }
        }

        /**
         * All of our web service calls return a JSON string that contains an arbitrary object "d". This
         * method will remove that arbitrary object from the mix and decode any special characters such
         * as '&amp;'.
         */
        private fun cleanJsonObject(response: String?, contentType: MediaType): String? {

            // JSON type
            if (contentType.subtype == JSON_TYPE && !response.isNullOrEmpty()) {
                try {
                    val `object` = JSONObject(response)
                    if (`object`.has("d")) {
                        val data = `object`.getString("d")

                        return if (!Utility.isStringNullOrEmpty(data)) {
                            data
                        } else {
                            null
                        }
                    }
                } catch (ex: JSONException) {
                    IceLogger.e(TAG, "Failure", ex)
                }

                // The "d" branch returns its value without this rendering step. Only whole
                // responses without "d" pass through it.
                return IceHtmlRenderer.fromHtml(response).toString()
            }

            // not JSON type so return unprocessed string
            return response
        }
    }

    class IceHttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            // Each logging line is forwarded at debug level under TAG.
            IceLogger.d(TAG, message)
        }
    }

    // Added to the default client, so it runs for every request that client sends.
    class TokenHeaderInterceptor(private val mContext: Context) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The Long thread id is truncated to Int, and a negative result is flipped. For
                // example, id 7 gives tag 7. The tag stays set on the thread, since nothing here
                // clears it.
                var id: Int = Thread.currentThread().id.toInt()
                if (id < 0) {
                    // Don't use reserved IDs.
                    id *= -1
                }
                // From here on, socket traffic from this thread is counted under this tag in
                // TrafficStats.
                TrafficStats.setThreadStatsTag(id)
            }

            val request = chain.request()
            val builder = request.newBuilder().header("Connection", "Keep-Alive")
            // Only subdomains match. "api.ics-service.example" gets the token and OS release, but
            // the bare "ics-service.example" does not, because of the leading dot.
            if (request.url.host.endsWith(".ics-service.example")) {
                builder.header(ICE_TOKEN_KEY, mContext.resources.getString(R.string.ics_token))
                    .header(ICE_OS_VERSION_KEY, Build.VERSION.RELEASE)
            }
            // special authorization header for the radio feed
            val feedsUrl = GlobalSettings.getInstance().feedsUrl
            if (!feedsUrl.isNullOrEmpty() && request.url == "${feedsUrl}radio/radio.json".toHttpUrl()) {
                builder.header("X-Authorization", "bsp");
            }
            return chain.proceed(builder.build())
        }

    }

    // Replaces whatever Cache-Control the server sent with a single max-age. For example, (5,
    // TimeUnit.MINUTES) gives "max-age=300".
    class CacheControlInterceptor(private val maxAge: Int, private val timeUnit: TimeUnit) :
        Interceptor {

        companion object {
            private const val CACHE_CONTROL_HEADER = "Cache-Control"
        }

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response: Response = chain.proceed(request)
            val cacheControl = CacheControl.Builder().maxAge(maxAge, timeUnit).build()
            return response.newBuilder()
                .header(CACHE_CONTROL_HEADER, cacheControl.toString())
                .build()
        }
    }
}
