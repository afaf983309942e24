/*
 * An empty interface marked deprecated, so javac warns wherever it is still used.
 */
package com.eldanex.base.service;

@Deprecated
public interface IFileTransferHandler 
{
}
