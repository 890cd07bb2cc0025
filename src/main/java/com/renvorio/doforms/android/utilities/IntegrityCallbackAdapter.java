package com.renvorio.doforms.android.utilities;

public final class IntegrityCallbackAdapter implements R.g_2, R.f_2 {

	public final IntegrityChecker.IntegrityCallback callback;
	public IntegrityCallbackAdapter(IntegrityChecker.IntegrityCallback integrityCallback) {
		this.callback = integrityCallback;
	}

	@Override
	public void onSuccess(Object object) {
		String token = ((S.j_2) object).a;
		callback.onSuccess(token);
	}

	@Override
	public void onFailure(Exception exception) {
		callback.onFailure(exception);
	}
}
