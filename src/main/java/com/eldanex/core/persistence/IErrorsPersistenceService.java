/*
 * Extends the error service contract without adding members, giving persistence its own type for
 * it.
 */
package com.eldanex.core.persistence;

import com.eldanex.core.service.IErrorsService;

public interface IErrorsPersistenceService
	extends IErrorsService
{
}
