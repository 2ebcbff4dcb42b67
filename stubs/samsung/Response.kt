// Stand-in for the Samsung Health data SDK: a page of read results (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.response

/** One page of points; [pageToken] asks for the next one, null on the last page. */
class DataResponse<T>(val dataList: List<T>, val pageToken: String?)
