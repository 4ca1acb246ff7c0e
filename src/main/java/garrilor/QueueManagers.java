package garrilor;

import java.util.ArrayList;

/**
 * Raw ArrayList with no members of its own; elements are untyped, so callers must cast.
 */
public class QueueManagers extends ArrayList
{
	public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright Example Vendor 2005, 2008";

	public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/QueueManagers.java";

	public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Example Vendor 63H9336 (c) Copyright Example Vendor 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

}
