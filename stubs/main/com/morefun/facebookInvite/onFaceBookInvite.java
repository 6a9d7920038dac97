/*
 * STAND-IN for the Facebook invite library's callback (com.morefun.facebookInvite): see
 * FaceBook_InviteLib.
 */
package com.morefun.facebookInvite;

import java.util.List;

public interface onFaceBookInvite {
    void facebookInviteCallback(String inviteJsonData, List<String> sucRequestId);
}
