/*
 * Mutable LiveData holding Boolean values, with no added behaviour.
 */
package com.dravovio.eva.client;

class BooleanLiveData extends androidx.lifecycle.MutableLiveData<Boolean> {}
