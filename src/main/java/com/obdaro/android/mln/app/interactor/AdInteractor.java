/*
 * Declares an interface with no methods, so implementers take on no contract.
 */
package com.obdaro.android.mln.app.interactor;

public interface AdInteractor {
}
