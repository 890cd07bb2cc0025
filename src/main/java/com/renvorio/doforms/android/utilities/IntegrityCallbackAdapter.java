/*
 * Bridges an integrity token task's success and failure listeners to IntegrityCallback: success
 * casts the result to IntegrityTokenResponse and forwards its token, and failure forwards the
 * exception unchanged.
 */
package com.renvorio.doforms.android.utilities;

public final class IntegrityCallbackAdapter implements com.google.android.gms.tasks.OnSuccessListener, com.google.android.gms.tasks.OnFailureListener {

	public final IntegrityChecker.IntegrityCallback callback;
	public IntegrityCallbackAdapter(IntegrityChecker.IntegrityCallback integrityCallback) {
		this.callback = integrityCallback;
	}

	@Override
	public void onSuccess(Object object) {
		String token = ((com.google.android.play.core.integrity.IntegrityTokenResponse) object).token();
		callback.onSuccess(token);
	}

	@Override
	public void onFailure(Exception exception) {
		callback.onFailure(exception);
	}
}
