/*
 * Contract for an object that can be told to resume.
 */
package com.dralarel.qwq.video.v.sdk.api

public interface IResume
{
    public abstract fun resume()
}
