package com.eldanex.core.service;

import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.impl.LoginController;
import com.eldanex.core.impl.TimedLoginSession;
import com.eldanex.core.persistence.IPersistenceService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* This is a public Eldanex Service.
*/

public class EldanexService extends LoginController
{
   static
   {
      new AtomicBoolean( false );
   }
   
   /**
   * Constructor, creates the service object.
   * @param service The persistence service object.
   * @param platformService The platform service object.
   * @throws Exception Throws the underlying exception
   */
   
   public EldanexService( IPersistenceService service, IPlatformService platformService ) throws Exception
   {
      // Construction can fail with whatever the superclass throws; no partially built service is
      // returned.
      super( service, platformService );
   }
   
   /** Logs in the service using the specified parameters */
   @Override
   public void login( String userID, String deviceName, boolean isFirstInternet ) throws Exception
   {
      super.login( userID, deviceName, isFirstInternet );
   }
   
   /** 
   * Logs in the service using the specified parameters.
   * @param params The login parameters
   * @throws Exception Throws the underlying exception
   */
   @Override
   public void login( Map<String, String> params ) throws Exception
   {
      super.login( params );
   }
   
   /**
    * Kept for callers that pass login details as an array; marked deprecated in favour of the
    * named or map-based overloads.
    */
   @Deprecated
   @Override
   public void login( String[] loginInfo ) throws Exception
   {
      super.login( loginInfo );
   }
   
   /**
    * Parameterless login, delegated unchanged so the superclass decides where the credentials come
    * from.
    */
   @Override
   public void login() throws Exception
   {
      super.login();
   }
   
   
   /**
    * Delegates unchanged; the overrides stay here so this public class exposes the full login
    * surface.
    */
   @Override
   public void loginStandard() throws Exception
   {
      super.loginStandard();
   }
   
   /**
    * Delegates unchanged; the difference from loginStandard is defined in the superclass.
    */
   @Override
   public void loginPCClient() throws Exception
   {
      super.loginPCClient();
   }
   /**
   * Logs into with the specified user.
   * @param userName The user name.
   * @param params A map of optional parameters.
   * @throws Exception Throws the underlying exception
   */
   @Override
   public void login( String userName, Map<String, String> params ) throws Exception
   {
      super.login( userName,  params );
   }
   
   /**
    * Marked deprecated here and in the superclass contract; the arguments are passed through
    * without any checks.
    */
   @Override
   @Deprecated
   public void loginAsProxy( String ip, String id ) throws Exception
   {
      super.loginAsProxy( ip, id );
   }
   
   /**
   * Logs out the user.
   */
   @Override
   public void logout() 
   {
      super.logout();
   }
   
   /**
    * Exceptions from the superclass, for example for an unusable folder, reach the caller
    * unchanged.
    */
   @Override
   public void setDownloadLocation( String folder ) throws Exception
   {
      super.setDownloadLocation( folder );
   }

   /**
    * Switches the profile through the superclass; the desktop and phone setters are alternatives.
    */
   @Override public void setProfileDesktop()
   {
      super.setProfileDesktop();
   }

   @Override
   public void setProfilePhone()
   {
      super.setProfilePhone();
   }


   /**
   * Returns the management service.
   * @return The {@link IService} management object.
   */
   @Override
   public IService getService()
   {
      return super.getService();
   }
   
   /** 
   * Logs in, waits {@code timeBeforeLogoutSeconds} and logs out again, using a {@link TimedLoginSession}.
   */
   
   public void loginFetchLogout( int timeBeforeLogoutSeconds, boolean loginOnly ) throws Exception
   {
      new TimedLoginSession( this, timeBeforeLogoutSeconds, loginOnly );
   }
   
   /** Returns true if a user is logged in */
   @Override
   public boolean isLoggedIn()
   {
      return super.isLoggedIn();
   }
   
    /** 
   * Attempts to create a new user account.
   * @param user The user name to be created
   * @param password The account password
   * @param email An optional email
   * @param firstName Optional first name of the user
   * @param lastName Optional last name of the user
   * @param country The country code
   * @return Returns true if the account is successfully created or false otherwise. 
   * @throws Exception Throws the underlying exception
   */
   
   public static boolean createAccount( String user, String password, String email, String firstName, String lastName, String country ) throws Exception
   {
      return LoginController.createAccount( user, password, email, firstName, lastName, country );
   }
   
   /**
    * Static pass-through to LoginController with the arguments in the same order.
    */
   public static boolean resetPassword( String user, String ip, String community, String password, boolean check ) throws Exception
   {
      return LoginController.resetPassword( user, ip, community, password, check );
   }
}
