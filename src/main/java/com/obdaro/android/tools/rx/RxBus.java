/*
 * Producers push values through send, which logs each one at debug level, and consumers subscribe
 * via asObservable. A publish subject delivers only values sent after subscribing; a behavior
 * subject also replays the latest or initial value to each new subscriber.
 */
package com.obdaro.android.tools.rx;

import com.google.common.base.Optional;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

import timber.log.Timber;

/**
 * Event bus using RxJava.
 *
 **/
public class RxBus<T> {

	/**
	 * Filled with the bus name, the word sent and the value, e.g. "<gps> - sent 42".
	 */
	private static final String EYE_CATCHER = "<%s> - %s %s";

	public static <T> RxBus<T> publishBus(String name){
		return new RxBus<>(name, PublishSubject.<T>create());
	}

	public static <T> RxBus<T> behavioralBus(String name, Optional<T> initialValue) {
		// With an absent initial value, subscribers get nothing until the first send.
		return new RxBus<>(name, initialValue.isPresent() ? BehaviorSubject.<T>create(initialValue.get()) : BehaviorSubject.<T>create());
	}

	private final String name;
	private final Subject<T,T> subject;

	public RxBus(String name, Subject<T, T> subject) {
		this.name = name;
		this.subject = subject;
	}

	public RxBus(String name, boolean behavioral) {
		this.name = name;
		if (behavioral) {
			this.subject = BehaviorSubject.create();
		} else {
			this.subject = PublishSubject.create();
		}
	}

	public void send(T anything) {
		Timber.d(EYE_CATCHER, name, "sent", anything);
		subject.onNext(anything);
	}


	public Observable<T> asObservable() {
		// Hides the Subject, so subscribers cannot emit into the bus themselves.
		return subject.asObservable();
	}

}
