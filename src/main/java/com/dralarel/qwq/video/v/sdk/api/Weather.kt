/*
 * Holds one weather report as plain string fields, each null until it is set.
 */
package com.dralarel.qwq.video.v.sdk.api

class Weather {
    var reporttime: String? = null
    var temperature: String? = null
    var city: String? = null
    var winddirection: String? = null
    var province: String? = null
    var humidity: String? = null
    var weather: String? = null
    var windpower: String? = null
    var adcode: String? = null
}
