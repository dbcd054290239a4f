/*
 * The routing end of a resource: audio is routed between two sockets by mode bits seen from this
 * socket. Bit 1 (receiver) brings the other resource's audio to this socket, bit 2 (transmitter)
 * takes this socket's audio to the other resource, and 3 does both; the subclass joins the streams
 * in routeReceiver and routeTransmitter. The socket keeps the resources it is routed to with their
 * bits, the resources it attached for itself (a mixer, a recorder), and the routes it put on hold.
 */
package com.smile.telephony;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class RouteSocket {

	/** Routed resources and their mode bits. */
	private final Hashtable routes = new Hashtable();
	/** Resources attached by attachResource, released by releaseResources. */
	private final Vector attached = new Vector();
	/** Routes taken down by holdConnection, with their mode bits. */
	private final Hashtable held = new Hashtable();

	/** The other socket becomes a source of this socket's audio. */
	protected abstract boolean routeReceiver(RouteSocket rs);

	/** This socket becomes a source of the other socket's audio. */
	protected abstract boolean routeTransmitter(RouteSocket rs);

	protected abstract boolean unrouteReceiver(RouteSocket rs);

	protected abstract boolean unrouteTransmitter(RouteSocket rs);

	/** Sockets route only to sockets of the same type. */
	protected abstract int getSocketType();

	/**
	 * Routes the resource in the given mode. When the transmitter half fails after the receiver
	 * half was made, the receiver half is taken down again.
	 */
	public boolean route(Resource resource, int mode) {
		RouteSocket rs = resource == null ? null : resource.getRouteSocket();
		if (rs == null || rs == this || (mode & 3) == 0)
			return false;
		if ((mode & 1) != 0 && !routeReceiver(rs))
			return false;
		if ((mode & 2) != 0 && !routeTransmitter(rs)) {
			if ((mode & 1) != 0)
				unrouteReceiver(rs);
			return false;
		}
		synchronized (routes) {
			routes.put(resource, new Integer(getMode(resource) | (mode & 3)));
		}
		held.remove(resource);
		return true;
	}

	/** Takes down the given halves; false when the subclass refused one of them. */
	public boolean unroute(Resource resource, int mode) {
		RouteSocket rs = resource == null ? null : resource.getRouteSocket();
		if (rs == null)
			return false;
		boolean ok = true;
		if ((mode & 1) != 0)
			ok = unrouteReceiver(rs);
		if ((mode & 2) != 0)
			ok = unrouteTransmitter(rs) && ok;
		synchronized (routes) {
			int left = getMode(resource) & ~mode;
			if (left == 0)
				routes.remove(resource);
			else
				routes.put(resource, new Integer(left));
		}
		return ok;
	}

	private int getMode(Resource resource) {
		Integer m = (Integer) routes.get(resource);
		return m == null ? 0 : m.intValue();
	}

	/** True when the resource is routed with all the given mode bits. */
	public boolean isRouted(Resource resource, int mode) {
		return (getMode(resource) & mode) == mode;
	}

	/** True when the port has a socket this one can route to. */
	public boolean isRoutable(Port port) {
		RouteSocket rs = port == null ? null : port.getRouteSocket();
		return rs != null && rs != this && rs.getSocketType() == getSocketType();
	}

	/** A routed or attached resource of the type, or null. */
	public Resource findResource(int type) {
		return findResource(type, 0);
	}

	/** A resource of the type routed with all the given mode bits, or null. */
	public Resource findResource(int type, int mode) {
		synchronized (routes) {
			for (Enumeration e = routes.keys(); e.hasMoreElements();) {
				Resource r = (Resource) e.nextElement();
				if ((r.getType() & type) != 0 && (getMode(r) & mode) == mode)
					return r;
			}
		}
		if (mode == 0)
			for (int i = 0; i < attached.size(); i++) {
				Resource r = (Resource) attached.elementAt(i);
				if ((r.getType() & type) != 0)
					return r;
			}
		return null;
	}

	/**
	 * Finds a resource of the type already routed in the mode, or makes one and routes it. The
	 * resources this software stack makes are a conference mixer (32) and a voice recorder (8192);
	 * other types give null.
	 */
	public Resource attachResource(int type, int mode) {
		Resource r = findResource(type, mode);
		if (r != null)
			return r;
		if ((type & Resource.CONF) != 0)
			r = new Mixer();
		else if ((type & Resource.VREC) != 0)
			r = new PipeRecorder();
		else
			return null;
		if (!r.seize())
			return null;
		if (!route(r, mode)) {
			r.release();
			return null;
		}
		attached.addElement(r);
		return r;
	}

	/** Unroutes and releases every attached resource, on a thread of its own when background. */
	public void releaseResources(boolean background) {
		final Vector list;
		synchronized (attached) {
			list = (Vector) attached.clone();
			attached.removeAllElements();
		}
		if (list.isEmpty())
			return;
		Runnable r = new Runnable() {
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					Resource res = (Resource) list.elementAt(i);
					unroute(res, 3);
					res.release();
				}
			}
		};
		if (background)
			new Thread(r, "release-" + this).start();
		else
			r.run();
	}

	/** Takes down the given halves of every route and keeps them for resumeConnection. */
	public boolean holdConnection(int mode) {
		Vector list = new Vector();
		synchronized (routes) {
			for (Enumeration e = routes.keys(); e.hasMoreElements();)
				list.addElement(e.nextElement());
		}
		for (int i = 0; i < list.size(); i++) {
			Resource r = (Resource) list.elementAt(i);
			int bits = getMode(r) & mode;
			if (bits == 0 || attached.contains(r))
				continue;
			unroute(r, bits);
			held.put(r, new Integer(bits));
		}
		return true;
	}

	/** Routes the resource again in the mode it was held with, or fully when it was not held. */
	public boolean resumeConnection(Resource resource) {
		Integer bits = (Integer) held.remove(resource);
		return route(resource, bits == null ? 3 : bits.intValue());
	}
}
