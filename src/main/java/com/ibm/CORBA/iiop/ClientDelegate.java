/*
 * Implements a client-side CORBA delegate that, besides the remote call path from its superclass,
 * sends calls straight to a servant in the same ORB. It gets that servant from the subcontract
 * registry and counts outstanding local requests, so unexport can leave the tie connected until
 * the last call finishes. Each local call is bracketed by servant_preinvoke and
 * servant_postinvoke, and every non-null ServantObject from the first must be passed to the
 * second. When the servant lacks the expected type, or a security manager is installed, preinvoke
 * hands out a cached dynamic proxy instead. That proxy's handler runs invoke0, which checks the
 * method against the proxy's interfaces and runs it under narrow access control contexts, copying
 * arguments and results between class loaders when the types differ.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Implements InvocationHandler only to refuse calls; proxies are built with the inner
 * clientDelegate0 handler instead.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler
{
	private static final String CLASS = ClientDelegate.class.getName();

	/**
	 * Record of the servant in the same ORB, or null when there is none or after unexport;
	 * is_local, incrementRequestCounter, getCorbaServant and unexport read or change it under this
	 * object's lock.
	 */
	private ServantObjectImpl localServant;

	// cached copy of the corresponding delegate on the server side, if it exists
   	private ServerDelegate serverDelegate;

	//the disconnected flag is set when the localServant is unexported.
	private boolean disconnected;

	// A reference to the subcontract registry instance
	private SubcontractRegistry registry;

	/**
	 * One handler shared by every proxy this delegate creates; each call on those proxies goes to
	 * invoke0.
	 */
	private final ClientDelegate0 clientDelegate0 = new ClientDelegate0();

	/**
	 * Held in place of an unmarshalled target when the reference is a client callback;
	 * getCallbackIOR builds an addressable IOR from its type id and object key.
	 */
	private IOR headlessIOR = null;

	private boolean clientCallback = false;
	private final int INIT_CAPACITY = 4;
	private final int CONCURRENCY_LEVEL = 4;
	/**
	 * Keyed by expected type; createProxyServant fills each entry once, and later local calls for
	 * the same type reuse that proxy.
	 */
	private ConcurrentCache proxyCache =
		CacheFactories.CONCURRENT_SOFT.create(
			MapFactories.CONCURRENT_WEAK,
			INIT_CAPACITY,
			CONCURRENCY_LEVEL);

	/**
	 * Two fixed contexts, each holding one protection domain with no code source: domainCtxt
	 * grants only getProtectionDomain and reflectionCtxt only suppressAccessChecks. A doPrivileged
	 * block run under one of them is limited to that one permission.
	 */
	private static final PermissionCollection reflectPerms = new Permissions();
	private static final PermissionCollection domainPerms = new Permissions();
	private static final ProtectionDomain reflectProtectionDomain;
	private static final ProtectionDomain servantProtectionDomain;
	private static final AccessControlContext domainCtxt;
	private static final AccessControlContext reflectionCtxt;

	static {
		domainPerms.add(new RuntimePermission("getProtectionDomain"));
		servantProtectionDomain = new ProtectionDomain(null, domainPerms);
		domainCtxt = new AccessControlContext(new ProtectionDomain[]{servantProtectionDomain});

		reflectPerms.add(new java.lang.reflect.ReflectPermission("suppressAccessChecks"));
		reflectProtectionDomain = new ProtectionDomain(null, reflectPerms);
		reflectionCtxt = new AccessControlContext(new ProtectionDomain[]{reflectProtectionDomain});
	}

	@Override
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
		// A headless IOR is kept aside for callbacks; any other IOR becomes the target through
		// unmarshal. The registry is reassigned after setOrb so that lookupServant can find
		// servants in the same ORB.
		this.clientCallback = ior.isHeadless();
		if (clientCallback) {
			setHeadlessIOR(ior);
		} else {
			unmarshal(ior);
		}
		setOrb((ORB) orb);
		registry = orb.getSubcontractRegistry();
	}

	@Override
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object tie, ServerSubcontract subcontract) {
		// Order matters: createLocalServantObject builds its record with orb, so the ORB must be
		// set before setServant stores the tie.
		setOrb(orb, ior);
		setServant(tie, subcontract);
	}
	
	@Override
	public final synchronized void unexport() {
		if (Trc.enabled(1)) {
			Trc.begin(Trc.FINEST, CLASS, "unexport:287");
		}

		//only disconnect the tie when no servant-based requests are outstanding,
		//so that existing requests can continue
		if (localServant != null && localServant.requestCount() == 0) {
			((ObjectImpl) localServant.tie)._set_delegate(orb.getDisconnectedDelegate());
		}

		// With disconnected set, servantDisconnected returns true, so the request that brings the
		// count to zero disconnects the tie in decrementRequestCounter instead of here.
		this.disconnected = true;
		this.localServant = null;

		if (Trc.enabled(1)) {
			Trc.complete(Trc.FINEST, CLASS, "unexport:304");
		}
	}

	@Override
	public boolean isClientCallback() {
		return clientCallback;
	}

	@Override
	public IOR getCallbackIOR(String domain, int port) {
		IOR ior = null;
		if (Trc.enabled(1)) {
			Trc.begin1(Trc.FINEST, "host=" + domain + " port=" + port, CLASS, "getCallbackIOR:341");
		}
        if (headlessIOR != null)
        {
        	ior = new com.ibm.rmi.IOR((com.ibm.rmi.corba.ORB)orb,
		      	      headlessIOR.getTypeId(), domain, port,
		      	      headlessIOR.getProfile().getObjectKeyObject());
        }
		if (Trc.enabled(1)) {
			Trc.complete(Trc.FINEST, ior == null ? null : ior.stringify(), CLASS, "getCallbackIOR:348");
        }
		return ior;
	}

    /**
     * Any IOR already returned by marshal() is replaced through unmarshal(null) before the
     * headless IOR is recorded.
     */
    public void setHeadlessIOR(IOR ior)
    {
		if (marshal() != null) {
			unmarshal(null);
		}
		this.headlessIOR = ior;
    }
	
	@Override
	public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object target) {
		if (Trc.enabled(1)) {
			Trc.begin1(Trc.FINEST, target == null ? null : target.getClass(), CLASS, "get_interface_def:383");
		}

		if ( is_local(target) ) {
			// optimize the local get_interface_def case
			ServantObject servObject = 
				(ServantObject) servant_preinvoke( target, "_interface", Object.class );

			if ( servObject == null )
			{
				if (Trc.enabled(1)) {
					Trc.complete(Trc.FINEST, CLASS, "get_interface_def:392");
				}
				return super.get_interface_def(target);
			}
			try
			{
				GetInterface impl = (GetInterface)SpecialMethod.GETINTERFACE;
				if (Trc.enabled(1)) {
					Trc.complete(Trc.FINEST, CLASS, "get_interface_def:399");
				}
				return impl.execute( servObject.tie );
			}
			finally
			{
				// Runs even when execute throws, so the request count taken in preinvoke is always
				// released.
				this.servant_postinvoke( target, servObject );
			}
		}
		else {
			return super.get_interface_def(target);
		}
	}

	@Override
	public final boolean is_a(org.omg.CORBA.Object target, String interfaceRepositoryID) {
		if (Trc.enabled(1)) {
			Trc.begin2(Trc.FINER, interfaceRepositoryID, target == null ? null : target.getClass(), CLASS, "is_a:426");
		}

		// A match on repository ids already known on the client side answers at once, without
		// touching the servant or the server.
		if (is_a_byRepid(target, interfaceRepositoryID)) {
			if (Trc.enabled(1)) {
				Trc.complete(Trc.FINER, "true", CLASS, "is_a:432");
			}
			return true;
		}

		if ( is_local(target) ) {
			// optimize the local is_a case
			ServantObject servObject =
				(ServantObject) servant_preinvoke( target, "_is_a", Object.class );
			if ( servObject == null )
			{
				boolean result = is_a_byServer(target, interfaceRepositoryID);
				if (Trc.enabled(1)) {
					Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:444");
				}
				return result;
			}
			try
			{
				IsA impl = (IsA)SpecialMethod.ISA;
				boolean result = impl.execute(servObject.tie,	interfaceRepositoryID);
				if (Trc.enabled(1)) {
					Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:451");
				}
				return result;
			}
			finally
			{
				this.servant_postinvoke( target, servObject );
			}
		} else {
			// Not in the same ORB, so the server is asked.
			boolean result = is_a_byServer(target, interfaceRepositoryID);
			if (Trc.enabled(1)) {
				Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:463");
			}
			return result;
		}
	}

	@Override
	public final boolean non_existent(org.omg.CORBA.Object target) {
		if (Trc.enabled(1)) {
			Trc.begin1(Trc.FINEST, target == null ? null : target.getClass(), CLASS, "non_existent:480");
        }

		if ( is_local(target) ) {
			// optimize the local non_existent case
			ServantObject servObject=null;
			try{
				servObject = (ServantObject) servant_preinvoke( target, "_non_existent", Object.class );

				if ( servObject == null )
				{
					boolean result = super.non_existent(target);
					if (Trc.enabled(1)) {
						Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:492");
	      			}
	      			return result;
				}
				try
				{
					NonExistent impl = (NonExistent)SpecialMethod.NONEXISTENT;

					boolean result = impl.execute(servObject.tie);
					if (Trc.enabled(1)) {
						Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:499");
					}
					return result;
				}
				finally
				{
					this.servant_postinvoke( target, servObject );
				}
			}catch(SystemException e){
				if (e instanceof OBJECT_NOT_EXIST) {
					if (Trc.enabled(1)) {
						Trc.warn(e.toString(), CLASS, "non_existent:509");
		       	}
					return true;
				}else if (e instanceof OBJ_ADAPTER) {
					if (Trc.enabled(1)) {
						Trc.warn(e.toString(), CLASS, "non_existent:514");
		       	}
					return true;
				}else{
					Trc.ffdc(e, CLASS, "non_existent:519");
					throw e;
				}
   			}
		}
		else
		{
			return super.non_existent(target);
		}
	}

	@Override
	public synchronized boolean is_local(org.omg.CORBA.Object target) {
		if (Trc.enabled(1)) {
			Trc.begin1(Trc.FINER, target == null ? null : target.getClass(), CLASS, "is_local:549");
		}

		//in case the delegate has previously been disconnected
		if (disconnected) {
			lookupServant(ior);
		}
		boolean result = localServant != null && !disconnected;
		if (Trc.enabled(1)) {
			Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_local:555");
		}
		return result;
	}

	//Increment the request counter if there is still a servant associated with our 
	//ior to dispatch to, or return -1 if not.
	@Override
	public final synchronized int incrementRequestCounter() {
		// Returning -1 makes getServantObject return null, so servant_preinvoke answers null and
		// the call goes the remote way.
		if (disconnected || localServant == null) {
			return -1;
		}
		return localServant.incrementRequestCounter();
	}


	//Decrement the request count on our servant and if it is now eligible to become
	//a disconnected servant inform the tie that its there.
	@Override
	public final synchronized void decrementRequestCounter(ServantObjectImpl servantObject) {

		// Only the request that brings the count to zero may disconnect the tie. It does so only
		// if unexport has run or the delegate now holds a different servant, which completes the
		// disconnect that unexport put off.
		if (servantObject.decrementRequestCounter() == 0) {
			if (servantDisconnected(servantObject) && servantObject.tie != null) {
				((ObjectImpl)servantObject.tie)._set_delegate(orb.getDisconnectedDelegate());
			} 
		}
	}

	/**
	 * True when unexport has run, when no servant is set, or when the record's servant is not the
	 * same object as the current one, e.g. after setServant replaced it while a request was
	 * running.
	 */
	private boolean servantDisconnected(ServantObjectImpl servant) {
		return disconnected || localServant == null || servant == null || 
			servant.servant != localServant.servant;
	}

	/**
	 * Does nothing if no server subcontract owns the key, leaving the servant and the disconnected
	 * flag unchanged. It reads registry, so setOrb must have run first.
	 */
	private void lookupServant(IOR ior) {
		ObjectKey key = ior.getProfile().getObjectKeyObject();
		ServerSubcontract serverSubcontract = registry.getServerSubcontract(key);
		if (serverSubcontract != null) {
			setServant(serverSubcontract.getServant(key), serverSubcontract);
		}
	}

	@Override
	public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object target, String operation, Class expectedType) {
		if (Trc.enabled(1)) {
			Trc.begin2(Trc.FINER, operation, expectedType, CLASS, "servant_preinvoke:654");
		}
		if (!runLocal(target, operation)) {
			if (Trc.enabled(1)) {
				Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:661");
			}
			return null;
		}

		ServantObject servObject = getServantObject();
		if (servObject == null) {
			if (Trc.enabled(1)) {
				Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:672");
			}
			return null;
		}
		// The outer proxy invocation is saved so that postinvoke can restore it when local calls
		// nest.
		servObject.previousProxy = orb.getProxyServantInvoke();
		LocalRequest localRequest = null;
		com.ibm.rmi.pi.InterceptorManager interceptorManager = (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();
		// A LocalRequest is built only when local interceptors exist; otherwise both interceptor
		// steps are skipped.
		if (interceptorManager.haveLocalClientInterceptors()
			|| interceptorManager.haveLocalServerInterceptors())
		{
			localRequest = new LocalRequest((ORB)orb, marshal(),
				operation, this, target);
			servObject.localRequest = localRequest;
		}

		try
		{
			if (localRequest != null)
			{
				localRequest.runRequestInterceptors1();
			}
			Object servant = getLocalServant(servObject, operation);
			servObject.servant = servant;
			servObject.byProxy = false;
			boolean typeMismatch = false;
			Class servantClass = servant.getClass();
			// Example: if the stub expects interface Foo but the servant's class has no Foo
			// assignable to it, such as a Foo from another loader, typeMismatch is true and the
			// proxy's handler copies values across loaders.
			if (needProxyServant(target, servantClass, expectedType)) {
				typeMismatch = !expectedType.isAssignableFrom(servantClass);
				servant = createProxyServant(target, expectedType);
				if (servant != null) {
					servObject.servant = servant;
					servObject.typeMismatch = typeMismatch;
					servObject.byProxy = true;
				} else {
					// Without a proxy, a servant of the wrong type cannot be returned, so the call
					// fails before running; a servant of the right type is used directly.
					if (typeMismatch) {
						throw new BAD_PARAM("Servant is not of the expected type.",
							1229124126, CompletionStatus.COMPLETED_NO);
					}
				}
			}

			if (localRequest != null)
			{
				localRequest.runRequestInterceptors2();
			}
			// Also published when an outer proxy call is active, so invoke0 sees this inner record
			// and postinvoke can put the outer one back.
			if (servObject.byProxy || servObject.previousProxy != null) {
				orb.setProxyServantInvoke(servObject);
			}
			if (Trc.enabled(1)) {
				Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:744");
			}
			return servObject;
		}
		catch (Throwable t)
		{
			// Prevent thread death from being logged and intercepted
			if (t instanceof ThreadDeath) {
				throw ((ThreadDeath)t);
			}
			if (!(t instanceof ForwardRequest)) {
				Trc.ffdc(t.toString() + t, CLASS, "servant_preinvoke:754");
			}
			if (null != localRequest) {
				localRequest.setException(t);
			}
			// The caller receives no ServantObject to release, so postinvoke runs here to drop the
			// count, undo the server preinvoke and restore the proxy state.
			servant_postinvoke(target, servObject);

			// A ForwardRequest from an interceptor yields null, so the caller takes the remote
			// path instead of failing.
			if (t instanceof ForwardRequest) {
				if (Trc.enabled(1)) {
					Trc.warn(t.toString(), CLASS, "servant_preinvoke:772");
				}
				return null;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException)t;
			} else if (t instanceof Error) {
				throw (Error)t;
			}

			// Other checked throwables are wrapped in UNKNOWN with COMPLETED_NO, since the servant
			// method has not yet run at this point.
			throw new UNKNOWN("Unexpected preinvoke exception while executing operation: "
				+ operation + ", class: " + expectedType + ". Caught exception: " + t.getMessage(),
				1229127301, CompletionStatus.COMPLETED_NO);
		}
	}

	@Override
	public void servant_postinvoke(org.omg.CORBA.Object target, org.omg.CORBA.portable.ServantObject servant) {
		if (Trc.enabled(1)) {
			Trc.begin1(Trc.FINER, target == null ? null : target.getClass(), CLASS, "servant_postinvoke:821");
		}
		ServantObject servantObject = (ServantObject)servant;

		if (servantObject.byProxy || servantObject.previousProxy != null) {
			orb.setProxyServantInvoke(servantObject.previousProxy);
		}

		returnLocalServant(servantObject);

		if (servantObject.localRequest != null)
		{
			LocalRequest localRequest = (LocalRequest)servantObject.localRequest;
			try
			{
				localRequest.runResponseInterceptors();
			}
			catch (ForwardRequest fr)
			{
				if (Trc.enabled(1)) {
					Trc.warn(fr.toString(), CLASS, "servant_postinvoke:841");
		       	}
				locatedIOR = orb.objectToIOR(fr.forward);
				lookupServant(locatedIOR);

			}
		}
		if (Trc.enabled(1)) {
			Trc.complete(Trc.FINER, CLASS, "servant_postinvoke:849");
		}
	}

	/**
	 * A null tie clears the servant and server delegate but leaves disconnected unchanged. A
	 * non-null tie builds a new record, marks the delegate connected and stores the subcontract
	 * when it is a ServerDelegate, which getLocalServant uses for server preinvoke.
	 */
	public final void setServant(Object tie, ServerSubcontract serverSubcontract) {
		if (tie != null) {
			localServant = (ServantObjectImpl)createLocalServantObject(tie);
			//in case the delegate previously had a disconnected servant
			disconnected = false;
			if (serverSubcontract instanceof ServerDelegate) {
				this.serverDelegate = (ServerDelegate)serverSubcontract;
			}
		} else {
			localServant = null;
			serverDelegate = null;
		}
	}

	protected final ServantObject createLocalServantObject(Object tie) {
		ServantObjectImpl servantObject = new ServantObjectImpl((ORB)orb);
		if(tie instanceof Tie){
			//use the tie's CORBA object and its target
			servantObject.tie = ((Tie)tie).thisObject();
			servantObject.servant = ((Tie)tie).getTarget();
		}else{
			//the object serves as both tie and servant
			servantObject.tie = tie;
			servantObject.servant = tie;
		}
		return servantObject;
	}

	@Override
	public synchronized Object getCorbaServant() {
		if (!disconnected && localServant != null) {
			return localServant.tie;
		}
		return null;
	}

	//Caller of getServant must not attempt to use servants tie object
	//since servant and tie here may not match.
	@Override
	public final ServantObjectImpl getServant() {
		return localServant;
	}

	@Override
	public Object getTarget() {
		if (!disconnected && localServant != null) {
			return localServant.servant;
		}
		return null;
	}

	//Method that decides if a ProxyServant is required to support this call
	//Always required of this isnt really a CORBA stub and someone has made
	//a direct call on the stub, even if it implements the correct interface.
	private boolean needProxyServant(org.omg.CORBA.Object target, Class servantClass, Class expectedType) {
		if ( target instanceof ProxyStub ) {
			//If this is a proxy stub, just use the object for invocations as we cant create a working 
			//proxy giving lack of information about its inteerfaces.
			return false;
		}

		//If local target does not implement the correct type it can still be called via the ProxyServant
		if (! expectedType.isAssignableFrom(servantClass)) {
			return true;
		}

		//Else only use a proxy if security manager present as private method calls on target 
		//can throw SecurityExceptions etc etc.
		return System.getSecurityManager() != null;
	}

	/**
	 * The first caller to lock an entry that has no value builds the proxy and stores it with
	 * entry.get(proxy); other callers for the same type wait on the lock and then get that same
	 * proxy.
	 */
	private Object createProxyServant(org.omg.CORBA.Object target, Class expectedType) {
		Object proxyServant = proxyCache.get(expectedType);

		if (proxyServant instanceof Cache.FutureEntry) {
			Cache.FutureEntry entry = (Cache.FutureEntry) proxyServant;
			synchronized(entry) {
				proxyServant = entry.get();
				if (proxyServant == null) {
					Class[] interfaces = null;
					// For a class, only the interfaces it declares itself are used, not those of
					// its superclasses.
					if (expectedType.isInterface()) {
						interfaces = new Class[] {expectedType};
					} else {
						interfaces = expectedType.getInterfaces();
					}
					
					try {
						// Defined in expectedType's loader so the proxy's interfaces are the ones
						// the caller sees; calls on it go to clientDelegate0.
						Proxy proxy = (Proxy) Proxy.newProxyInstance(expectedType.getClassLoader(), interfaces, clientDelegate0);
						proxyServant = entry.get(proxy);
					} catch (Exception e) {
						// On failure the problem is recorded and null is returned, which preinvoke
						// treats as having no proxy.
						Trc.ffdc(e, CLASS, "createProxyServant:997");
					}
				}
			}
		}

		if (proxyServant != null && Trc.enabled(1)) {
			Trc.info(Trc.FINEST, "Using proxy with interfaces",
				proxyServant.getClass().getInterfaces(), CLASS,
				"createProxyServant:1004");
		}

		return proxyServant;
	}

	/**
	 * Hook for subclasses: returning false makes servant_preinvoke answer null, so the call goes
	 * remote.
	 */
	protected boolean runLocal(org.omg.CORBA.Object target, String operation) {
		return true;
	}

	/**
	 * The request count is taken before the per-call record is built; returnLocalServant later
	 * releases it on the record returned by getLocalServantObject.
	 */
	protected ServantObject getServantObject() {
		//We are modifying the servant Object count, so it needs to be synchronized.
		int count = incrementRequestCounter();
		if (count < 0) {
			return null;
		}
		return new ServantObjectImpl((ORB)orb, localServant);
	}

	//Method to get the servant for local use
	protected Object getLocalServant(ServantObject servantObject, String operation) {
		if (serverDelegate != null) {
			((ServantObjectImpl)servantObject).preinvoked = true;
			((ServantObjectImpl)servantObject).cookie = serverDelegate.doPreinvoke(localServant.tie, operation);
		}
		return localServant.servant;
	}

	//Method called after invocation to reclaim SERVANT resources
	protected void returnLocalServant(ServantObject servant) {
		ServantObjectImpl servantObjectImpl = (ServantObjectImpl)servant;
		
		//Decrement the servants request counter, as it is required for UNEXPORT to work correctly.
		this.decrementRequestCounter((ServantObjectImpl) servantObjectImpl.getLocalServantObject());

		if (servantObjectImpl.preinvoked) {
			serverDelegate.doPostinvoke(null, null, null, servantObjectImpl.cookie, null);
		}
	}

	//This is actually a privileged method that changes accessibilty on
	//the target method which is unusual to say the least!
	final Object invoke0(Object proxy, Method method, Object[] args) throws Throwable  {
		// The record that servant_preinvoke published for this call supplies both the servant and
		// the typeMismatch flag; the proxy itself carries neither.
		ServantObject localServantObject = orb.getProxyServantInvoke();
		final boolean isAccessible = method.isAccessible();
		if (!isAccessible) {
			if (Trc.enabled(1)) {
				String info = method.getDeclaringClass().getName()+"."+method.getName()+" is not accessible"+", typeMismatch="+String.valueOf(localServantObject.typeMismatch);
				Trc.info(Trc.FINEST, info, CLASS, "invoke:1098");
			}
		}
		final Object servant = ((ServantObject)localServantObject.getLocalServantObject()).servant;
		AccessControlContext userCtx = null;
		AccessControlContext reflectCtx = null;
		// Under a security manager the call must come through a real proxy, the method must belong
		// to one of the proxy's interfaces or their superinterfaces, and the servant runs with
		// only its own class's protection domain.
		if (System.getSecurityManager() != null) {
			if (Trc.enabled(1)) {
				Trc.info(Trc.FINEST, "Security Manager is present", CLASS, "invoke:1109");
			}
			if (proxy == null || servant == null) {
				if (Trc.enabled(1)) {
					if (proxy == null) {
						Trc.warn(Trc.FINEST, "Insecure call, proxy is NULL.", CLASS, "invoke:1116");
					}
					if (servant == null) {
						Trc.warn(Trc.FINEST, "Insecure call, servant is NULL.", CLASS, "invoke:1119");
					}
				}
				throw new SecurityException("Access denied, call seems to be insecure");
			}

			String declaredClassName = method.getDeclaringClass().getName();
			Class[] candidates = proxy.getClass().getInterfaces();
			boolean found = false;
			// Breadth-first search over the proxy's interfaces by class name, with q as the queue
			// and v as the visited set. If A extends B and C, and both extend D, D is queued only
			// once.
			ArrayDeque q = new ArrayDeque();
			ArrayDeque v = new ArrayDeque();
			if (Trc.enabled(1)) {
				Trc.info(Trc.FINEST, "Searching for method on interfaces implemented by proxy", CLASS, "invoke:1138");
			}
			do {
				for (int i = 0; i < candidates.length; i++) {
					String candidateName = candidates[i].getName();
					if (declaredClassName.equals(candidateName)) {
						found = true;
						break;
					} else {
						if (!v.contains(candidates[i])) {
							q.add(candidates[i]);
							v.add(candidates[i]);
						}
					}
				}
				if (!found && !q.isEmpty()) {
					candidates = ((Class)q.remove()).getInterfaces();
				} else {
					break;
				}
			} while (true);
			if (!found) {
				if (Trc.enabled(1)) {
					Trc.warn(Trc.FINEST, "Insecure call. " + method.getName() + " does not belong to proxy.", CLASS, "invoke:1167");
				}
				throw new SecurityException("Method is not supported via the proxy: " + method);
			}
			//Create the AccessControlContext with a ProtectionDomain
			ProtectionDomain calleePd = (ProtectionDomain) AccessController.doPrivileged (new PrivilegedAction() {
					public Object run() {
						return servant.getClass().getProtectionDomain();
					}
				}, domainCtxt);
			ProtectionDomain[] pds = new ProtectionDomain[] {calleePd};
			// The servant method then runs with no more than its own class's domain allows.
			userCtx = new AccessControlContext(pds);
			reflectCtx = reflectionCtxt;
		}

		// Without a security manager, userCtx and reflectCtx stay null, and doPrivileged with a
		// null context adds no extra restriction.
		if (!(localServantObject.typeMismatch)) {
			//We know servant class implements target
			final Method fMethod = (Method) AccessController.doPrivileged (new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// setAccessible is called only for methods not already accessible, under
						// reflectCtx, which grants only suppressAccessChecks.
						if (!isAccessible){
							method.setAccessible(true);
						}
						return method;
					}
				}, reflectCtx);

			try {
				return AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return fMethod.invoke(servant, args);
					}
				}, userCtx);
			} catch (PrivilegedActionException pae) {
				// Unwraps InvocationTargetException so the caller sees the exception the servant
				// method threw.
				Throwable thr = pae.getException();
				if (thr instanceof InvocationTargetException) {
					thr = ((InvocationTargetException)thr).getTargetException();
				}
				throw thr;
			}
		} else {
			//We know it does not.
			ClassLoader appClassLoader = proxy.getClass().getClassLoader();
			ClassLoader serverClassLoader = servant.getClass().getClassLoader();
			try {
				boolean streamables = false;
				final String methodName = method.getName();
				final Class[] parameterTypes = method.getParameterTypes();
				final Class methodRt = method.getReturnType();
				final Class[] classesToLoad = parameterTypes != null ? new Class[parameterTypes.length] : null;

				if(parameterTypes != null){
					for (int i = 0; i < parameterTypes.length; i++) {
						// The component type drives the primitive and Streamable checks. int[]
						// keeps int[] itself because int is primitive, while Foo[] is loaded by
						// its full array name through Class.forName.
						Class elementType = parameterTypes[i].isArray() ? parameterTypes[i].getComponentType() : parameterTypes[i];
						// If this is a primitive type, use the class given from the method signature,
						// otherwise, attempt to load the class with the servant classloader
						classesToLoad[i] = elementType.isPrimitive() ? parameterTypes[i] : Class.forName(parameterTypes[i].getName(), false, serverClassLoader);
						if (Streamable.class.isAssignableFrom(elementType)) {
							streamables = true;
						}
					}
				}
				final Method servantMethod = (Method)AccessController.doPrivileged(
					new PrivilegedExceptionAction(){
						public Object run() throws Exception {
							// getMethod finds only public methods, inherited ones included, with
							// exactly these reloaded parameter types.
							Method servantMethod = servant.getClass().getMethod(methodName, classesToLoad);
							servantMethod.setAccessible(true);
							return servantMethod;
						}
					}, reflectCtx);
				Object[] args2 = args;
				// When any parameter is Streamable, args2 is a separate array, so args itself is
				// kept for writing holder values back afterwards.
				if (streamables) {
					args2 = new Object[args.length];
					System.arraycopy(args, 0, args2, 0, args.length);
				}	
				final Object[] copyOfArgs = ProxyUtil.copyObjects(args2, this.orb, serverClassLoader, classesToLoad, null);
				Object result = null;
				try {
					result = AccessController.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws Exception {
							return servantMethod.invoke(servant, copyOfArgs);
						}
					}, userCtx);
				} catch (PrivilegedActionException pae) {
					Throwable thr = pae.getException();
					if (thr instanceof InvocationTargetException) {
						thr = ((InvocationTargetException)thr).getTargetException();
					}
					throw thr;
				}
				if (streamables) {
					// finalArgs holds the Streamable arguments after the call, with the result in
					// the last slot and null elsewhere. With two arguments and only the second a
					// holder, it is {null, args2[1], result}, copied back with args as templates.
					Object[] finalArgs = new Object[args.length + 1];
					for (int i = 0; i < args.length; i++) {
						finalArgs[i] = args[i] instanceof Streamable ? args2[i] : null;
					}
					finalArgs[args.length] = result;
					Object[] streamableResults = ProxyUtil.copyObjects(finalArgs,
						this.orb, appClassLoader, parameterTypes, args);
					for (int i = 0; i < args.length; i++) {
						if (streamableResults[i] != null) {
							args[i] = streamableResults[i];
						}
					}
					return streamableResults[args.length];
				}
				return ProxyUtil.copyObject( result, this.orb, appClassLoader, methodRt );
			} catch (Throwable e) {
				// Any failure, including the servant's own exception, is copied into the proxy's
				// loader before it is thrown.
				throw (Throwable)ProxyUtil.copyObject( e, this.orb, appClassLoader, null );
			}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
		// Always throws; proxies use clientDelegate0, which reaches the package-private invoke0.
		throw new SecurityException("Access to ClientDelegate.invoke denied");
	}

	//reflection invocationHandler class for privileged accessibility on target
	private class ClientDelegate0 implements InvocationHandler {
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			return invoke0(proxy, method, args);
		}
	}

	/**
	 * These overrides only forward to the superclass's remote invocation path.
	 */
	@Override
	public ClientResponse invoke(ClientRequest request) throws RemarshalException {
		return super.invoke(request);
	}

	@Override
	public InputStream invoke(org.omg.CORBA.Object target, OutputStream stream)
			throws ApplicationException, RemarshalException {
		return super.invoke(target, stream);
	}

	@Override
	public OutputStream request(org.omg.CORBA.Object target, String operation, boolean responseExpected) {
		return super.request(target, operation, responseExpected);
	}

	@Override
	public org.omg.CORBA.Request request(org.omg.CORBA.Object target, String operation) {
		return super.request(target, operation);
	}

	@Override
	public ClientRequest createRequest(org.omg.CORBA.Object target, String method, boolean responseExpected) {
		return super.createRequest(target, method, responseExpected);
	}

	@Override
	public ClientRequest createRequest(org.omg.CORBA.Object target, String operation, boolean responseExpected, org.omg.CORBA.Request req) {
		return super.createRequest(target, operation, responseExpected, req);
	}

	@Override
	public void setOrb(ORB orb) {
		super.setOrb(orb);

		// Initialize the registry instance if necessary.
		if (this.registry == null) {
			this.registry = orb.getSubcontractRegistry();
		}
	}

	@Override
	public void unmarshal(IOR ior) {
		super.unmarshal(ior);
	}
}
