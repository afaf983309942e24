/*
 * Generic callback that receives an event of type E together with arguments of type O.
 */
package com.eldanex.base.service;

public interface ICallback<E,O> {
	public void handleEvent(E event,O args);
}
