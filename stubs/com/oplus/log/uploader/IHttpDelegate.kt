// Stand-in for the log-uploader SDK's HTTP hook (com.oplus.log.uploader.IHttpDelegate), which no
// registry serves. upload/UploadHttpDelegate implements it and overrides nothing, and nothing
// calls a member of it, so the stand-in declares none.
package com.oplus.log.uploader

interface IHttpDelegate
