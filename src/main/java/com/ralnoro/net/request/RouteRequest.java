/*
 * Fills the missing id, then sends the route action the ad id, the route type's enum name (USER,
 * GROUP or STATION), the target id, and the rush and notify flags as "true" or "false". Success
 * and errors go to the route callbacks.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

/**
 * Routes an ad to a user, a group or a station.
 */
public class RouteRequest extends AdRequest {

	public enum RouteType {
		USER, GROUP, STATION
	}

	private final RouteType routeType;
	private final String routeId;
	private final boolean rush;
	private final boolean notify;

	public RouteRequest(String id, IdType idType, RouteType routeType, String routeId, boolean rush, boolean notify,
			AdLauncherIOBase eventManager) {
		super(id, idType, eventManager);
		this.routeType = routeType;
		this.routeId = routeId;
		this.rush = rush;
		this.notify = notify;
	}

	@Override
	protected void execute() throws Exception {
		getAdIds();
		getSessionInfo().send("route", "adId", getAdId(), "routeType", routeType.name(), "routeId", routeId,
				"rush", String.valueOf(rush), "notify", String.valueOf(notify));
		getEventManager().onRouteSuccess();
	}

	@Override
	protected void onError(String message) {
		getEventManager().onRouteError(message);
	}
}
