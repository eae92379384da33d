// Stand-in for the Kotlin extension io.objectbox.rx.observable, which ObjectBox does not ship:
// hands on to RxQuery.observable.
package io.objectbox.rx

import io.objectbox.query.Query
import io.reactivex.Observable

fun <T> Query<T>.observable(): Observable<List<T>> = RxQuery.observable(this)
