/*
 * Exposes the error-log operations of IErrorsService by forwarding each call unchanged to the
 * errors service held by the persistence service of the wrapped IService. No argument is checked
 * or altered, and results and exceptions come straight from that persistence-level service.
 */
package com.eldanex.core.impl;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.IErrorsService;
import com.eldanex.core.service.IService;

public final class ErrorsServiceDelegate implements IErrorsService {

    /**
     * Looked up again on every call, so each operation reaches whatever persistence errors service
     * the IService returns at that moment rather than one captured at construction.
     */
    private IService service;

    public ErrorsServiceDelegate(IService service) {
        this.service = service;
    }

    @Override
    public final void add(String category, String message, String cause, String type, String status,
                          String code, String space, String op, long size) throws Exception {
        this.service.getPersistenceService().getErrorsService().add(category, message, cause, type, status, code, space, op, size);
    }

    @Override
    public final IPagedResult getAll(String orderby, boolean ascending) throws Exception {
        return this.service.getPersistenceService().getErrorsService().getAll(orderby, ascending);
    }

    @Override
    public final IPagedResult get(String key, String value) throws Exception {
        return this.service.getPersistenceService().getErrorsService().get(key, value);
    }

    @Override
    public final IPagedResult get(long start, long end) throws Exception {
        return this.service.getPersistenceService().getErrorsService().get(start, end);
    }

    /**
     * Unlike add and the get methods, the three delete methods declare no checked exception, so
     * they can only pass on unchecked exceptions from the underlying call.
     */
    @Override
    public final void deleteAll() {
        this.service.getPersistenceService().getErrorsService().deleteAll();
    }

    @Override
    public final void deleteByKey(String key, String value) {
        this.service.getPersistenceService().getErrorsService().deleteByKey(key, value);
    }

    @Override
    public final void delete(String category, String message, String status, String code) {
        this.service.getPersistenceService().getErrorsService().delete(category, message, status, code);
    }
	
}
