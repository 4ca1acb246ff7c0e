package garrilor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements a CommaSeperated list
 * 
 */
public class CommaSeparatedList
{

  /**
   * String to hold copyright notice
   */
  public static final String COPYRIGHT_NOTICE =
      "(c) Copyright IBM Corporation 2005, 2009";

  /**
   * String to hold source code control identifier
   */
  public static final String SCCSID = "@(#) MQMBID sn=p800-005-150518.DE su=_iW4qVR0BEearh6Qyg9d9Dg pn=java/com.ibm.mq.tools.ras/src/garrilor/CommaSeparatedList.java";

  /**
   * IBM copyright
   */
  public static final String LONG_COPYRIGHT_STRING =
      "Licensed Materials - Property of IBM 63H9336 " + "(c) Copyright IBM Corp. 2005, "
          + "2008. All Rights Reserved. US Government Users Restricted Rights - Use, "
          + "duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Our actual list of items
   */
  private ArrayList items = new ArrayList();

  /**
   * Whitespace around each comma is dropped, so "QM1 , QM2" gives "QM1" and "QM2". An empty input
   * gives one empty item, and trailing empty items are discarded by split.
   */
  public CommaSeparatedList(String csList)
  {

    // Split the input list at the commas
    String[] list = csList.split("\\s*,\\s*");

    for (int i = 0; i < list.length; i++)
    {
      items.add(list[i]);
    }

  }

  public Iterator iterator()
  {
    return items.iterator();
  }


  // Check if the passed argument contains any of the items
  // contained in this list
  public boolean listContains(String csList)
  {
    // Split the passed in list
    String[] csListArray = csList.split(",");

    for (int i = 0; i < items.size(); i++)
    {
      // List and Current List Manager
      String curListItem = (String)items.get(i);

      for (int x = 0; x < csListArray.length; x++)
      {
        // Passed in list and current item in that list
        String curItemFilter = csListArray[x];

        // Check if the current list manager matches the filter
        if (curListItem.trim().equalsIgnoreCase(curItemFilter.trim()))
        {
          return true;
        }
      }
    }

    return false;
  }

}
