/*
 * Trades a deep-link token and invite code for reservation credentials and reports the outcome
 * through a state flow. A coroutine on the IO dispatcher reads the persisted SDK parameters, posts
 * the request to the reservations deep-link endpoint and checks that the reply carries both an
 * auth code and a reservation id. A valid code is then passed to the credentials provider, whose
 * Rx result sets the final Success or Error state. Rx subscriptions are kept in a composite
 * disposable that is disposed when the ViewModel is cleared.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceClient
import com.tornelia.icedroidplus.core.global.utility.isBlankOrEqualsNull
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams
import com.tornelia.icedroidplus.core.model.AuthDeeplinkRequest
import com.tornelia.icedroidplus.core.model.DeepLinkData
import com.allatro.auth.AllatroBaseCredentialsProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AuthDeepLinkViewModel(application: Application) : AndroidViewModel(application) {

    val uiState: StateFlow<LatestNewsUiState<DeepLinkData>>
    /**
     * Holds the performAuth subscriptions so that onCleared can dispose them and no callback
     * writes state after the ViewModel is gone.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Starts as Empty and only ever moves to Success or Error; no loading state is emitted while a
     * request runs.
     */
    private val _uiState = MutableStateFlow<LatestNewsUiState<DeepLinkData>>(LatestNewsUiState.Empty)

    init {
        uiState = _uiState.asStateFlow()
    }

    /**
     * Each call starts its own coroutine, and nothing cancels an earlier call, so the last result
     * to finish sets the state.
     */
    fun authenticateDeepLink(
        token: String,
        inviteCode: String,
        credentialsProvider: AllatroBaseCredentialsProvider
    ) {

        // we use a coroutine at first because we use blockingGet to grab the persisted
        // params, the coroutine allows us to safely block the thread
        viewModelScope.launch(Dispatchers.IO) {

            val allatroSdkParams: AllatroSdkParams = IceApp.get(getApplication())
                .iceAllatroGlue.allatroSdkParamsPersister.getAllatroSdkParams().blockingGet()

            val deepLinkRequest = AuthDeeplinkRequest(inviteCode, token, allatroSdkParams.oAuthClientId)
            val body = deepLinkRequest.toBuilder().toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(allatroSdkParams.kcsBaseUrl + "/v1/reservations/deep-link")
                .post(body)
                .build()

            val client = IceClient(getApplication()).mDefaultClient

            // Any thrown exception, HTTP failure, missing body or invalid reply is caught here and
            // becomes a single failure result.
            val result = runCatching {
                val response = client.newCall(request).execute()
                check(response.isSuccessful) {
                    "Unable to exchange token. ${response.code}:${response.message}"
                }
                val responseBody = requireNotNull(response.body)
                // Gson can leave fields null when the JSON omits them, which is why the next check
                // treats null like blank.
                val deepLinkData = Gson().fromJson(responseBody.charStream(), DeepLinkData::class.java)
                // both the auth code and the reservation id are required
                check(!(deepLinkData.code.isBlankOrEqualsNull() || deepLinkData.reservation_id.isBlankOrEqualsNull())) {
                    "Invalid deep-link data $deepLinkData"
                }
                deepLinkData
            }

            result.exceptionOrNull()?.let { err ->
                _uiState.value = LatestNewsUiState.Error(err)
            }

            // Success is published only after performAuth completes, so observers see Success only
            // once the auth code has been accepted; callbacks run on the main thread.
            result.onSuccess { deepLinkData ->
                credentialsProvider
                    .performAuth(deepLinkData.code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { _uiState.value = LatestNewsUiState.Success(data = deepLinkData) },
                        { err -> _uiState.value = LatestNewsUiState.Error(err) }
                    )
                    .addTo(disposable)
            }

        }

    }

    override fun onCleared() {
        super.onCleared()
        // Disposes the pending auth subscription so its callbacks cannot update state after the
        // ViewModel is cleared.
        disposable.dispose()
    }

}
