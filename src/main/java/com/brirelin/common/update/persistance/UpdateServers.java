/*
 * Wraps a never-null list of ServerInfo entries; the getter returns the stored list itself, so
 * callers change it in place.
 */
package com.brirelin.common.update.persistance;

import com.brirelin.common.storage.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateServers
{
	private List<ServerInfo> updateServers;

	public UpdateServers()
	{
		updateServers = new ArrayList<>();
	}

	public UpdateServers(List<ServerInfo> updateServers)
	{
		// Stores the caller's list itself, without copying it.
		this.updateServers = updateServers;

		if (this.updateServers == null)
		{
			this.updateServers = new ArrayList<>();
		}
	}

	public List<ServerInfo> getUpdateServers()
	{
		return updateServers;
	}

	@Override
	public String toString()
	{
		return "UpdateServers{" +
				"updateServers=" + updateServers +
				'}';
	}
}
