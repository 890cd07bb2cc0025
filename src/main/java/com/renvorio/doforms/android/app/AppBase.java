/*
 * Abstract base type that declares no members and holds no state.
 */
package com.renvorio.doforms.android.app;

public abstract class AppBase {

}
