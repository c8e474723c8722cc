/*
 * Implements IHttpDelegate with an empty body, declaring no members.
 */
package upload

import com.oplus.log.uploader.IHttpDelegate

class UploadHttpDelegate : IHttpDelegate {
}
