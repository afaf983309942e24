/*
 * An empty interface that declares no constants or methods.
 */
package com.eldanex.base.service;

public interface ILogger {
}
