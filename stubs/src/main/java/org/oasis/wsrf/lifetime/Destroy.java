package org.oasis.wsrf.lifetime;

import java.io.Serializable;

/**
 * Stand-in for the WS-ResourceLifetime Destroy request, which removes the addressed resource.
 */
public class Destroy implements Serializable {

	private static final long serialVersionUID = 1L;
}
