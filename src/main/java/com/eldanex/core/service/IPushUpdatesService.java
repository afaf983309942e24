/*
 * An empty interface that declares no methods and puts no obligations on implementers.
 */
package com.eldanex.core.service;

public interface IPushUpdatesService 
{
}
