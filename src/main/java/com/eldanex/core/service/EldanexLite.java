/*
 * Exposes TimedLoginSession under the service package and adds nothing to it: the only member is a
 * constructor that forwards its arguments.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.impl.TimedLoginSession;
import com.eldanex.core.persistence.IPersistenceService;

public class EldanexLite extends TimedLoginSession 
{
   public EldanexLite( IPersistenceService service, IPlatformService platformService, int time, ICallback callback, boolean isConsole ) throws Exception
   {
      // All five arguments pass through in the same order, and any exception the superclass
      // constructor throws reaches the caller.
      super( service, platformService, time, callback, isConsole );
   }
}
