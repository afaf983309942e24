/*
 * Forwards each compression-savings call unchanged to the persistence layer's compression-savings
 * service, reached through the IService given at construction. No method adds logic, caching or
 * argument checks of its own. Records are written through add. The month, year, space id and
 * device id of every query method are passed straight through as the filter, so how a null space
 * or device id is treated is decided by the persistence implementation. The cost-per-MB rate is
 * likewise read and written in that layer rather than held here.
 */
package com.eldanex.core.impl;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.ICompressionSavingsService;
import com.eldanex.core.service.IService;

public final class CompressionSavingsServiceImpl implements ICompressionSavingsService {

	/**
	 * The persistence service is looked up through this reference on every call instead of being
	 * kept in a field, so this object holds no state besides it.
	 */
	private IService service;

	public CompressionSavingsServiceImpl(IService service) {
		this.service = service;
	}

	@Override
	public final void add(String id, String userId, long originalSize, long compressedSize, int compressionLevel,
			String filename, String spaceId, String fileId, String status, Byte type) {
		// Every argument, including a null type, is handed on as given; duplicate ids and size
		// checks are left to the persistence implementation.
		this.service.getPersistenceService().getCompressionSavingsService().add(id, userId, originalSize, compressedSize, compressionLevel, filename, spaceId, fileId, status, type);
	}

	@Override
	public final IPagedResult getByMonth(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getByMonth(month, year, spaceId, deviceId);
	}

	@Override
	public final double getTotalSize(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getTotalSize(month, year, spaceId, deviceId);
	}

	@Override
	public final double getTotalCompressedSize(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getTotalCompressedSize(month, year, spaceId, deviceId);
	}

	@Override
	public final double getCompressionPercentage(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getCompressionPercentage(month, year, spaceId, deviceId);
	}

	/**
	 * The rate is stored by the persistence layer, so getCostPerMB returns what that layer holds,
	 * not a copy kept by this object.
	 */
	@Override
	public final void setCostPerMB(double cpmb) {
		this.service.getPersistenceService().getCompressionSavingsService().setCostPerMB(cpmb);
	}

	@Override
	public final double getCostPerMB() {
		return this.service.getPersistenceService().getCompressionSavingsService().getCostPerMB();
	}

	@Override
	public final double getAmountSaved(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getAmountSaved(month, year, spaceId, deviceId);
	}

	@Override
	public final long getDataSaved(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getDataSaved(month, year, spaceId, deviceId);
	}

	@Override
	public final double getTotalAmountSpend(int month, int year, String spaceId, String deviceId) {
		return this.service.getPersistenceService().getCompressionSavingsService().getTotalAmountSpend(month, year, spaceId, deviceId);
	}
}
