/*
 * Envelope for every endpoint's JSON answer: a status code, message and payload. sendResult treats
 * code 0 as success and forwards data.
 */
package com.dralarel.qwq.video.v.sdk.api

import java.io.Serializable

public class APIResult<T> public constructor(code: Int? = null, msg: String? = null, `data`: T? = null) : Serializable
{
    public var code: Int? = null

    public var msg: String? = null

    public var `data`: T? = null

    init
    {
        this.code = code

        this.msg = msg

        this.`data` = `data`
    }
}
