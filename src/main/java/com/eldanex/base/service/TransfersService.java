/*
 * Process-wide holder for one TransferTracker that lists transfers and reports their events. Calls
 * follow the order init, then setHandler and start. stop unsubscribes and drops the tracker, so
 * init is needed again before any other call. The list, clear and count methods pass straight to
 * the tracker and throw NullPointerException while it is absent.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.TransferTracker;
import com.eldanex.base.util.TransferBean;

import java.util.List;

public class TransfersService
{

    private static TransfersService			instance;
    private TransferTracker					transferManager;
    private boolean							started		= false;
	
	
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static TransfersService getInstance()
    {
    	
    	if(instance==null)
    	{
    		
    		instance=new TransfersService();
    		
    	}
    	
    	return(instance);
    	
    }
    
    
    private TransfersService()
    {
    	
    	
    }

	
  public void init(int waitQueueLength)
  {
	  
	  
	  // A second init keeps the existing tracker and ignores the new queue length.
	  if (transferManager == null)
      {
        transferManager = new TransferTracker(waitQueueLength);
      }
	  

	  
  }
    
  
  public void setHandler(ICallback<IEvent.EVENT, TransferBean> eventHandler)
  {
	  
	  // Without a prior init the handler is dropped silently.
	  if (transferManager != null)
      {
        transferManager.setListener(eventHandler);
      }
	  
	  
  }
	
	
	public void start()
    {
    
		// The flag keeps subscribe from running twice for one tracker.
		if(!started)
    	{

        	transferManager.subscribe();
      
        	started=true;	
		   
    	}
		
		
    }
	
	
	
	public void stop()
    {
		
      // Errors from unsubscribe are ignored, and the finally block resets the state in every case.
      try
      {
        transferManager.unsubscribe();
        
        
      }
      catch (Exception stope)
      {

      }
      finally
      {
    	  started=false;
        transferManager = null;
        
        
      }
      

    }
  	
	
	
	public List<TransferBean> get()
	{

   
      return (transferManager.getTransfers());

 
		
	}
	
	
	
	
	
	
	
	public List<TransferBean> getReverse()
	{

   
	      return (transferManager.getSortedTransfers());
		
	}
	
	
	public void clear()
	{
	    
		transferManager.clearTransfers();
		
	}
	
	public boolean isStarted()
	{
		
		return(started);
		
	}
	
	
	
	public int getInProgressCount()
	{
		return(transferManager.size());
	}

}
