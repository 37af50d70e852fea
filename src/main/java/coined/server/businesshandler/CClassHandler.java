/*
 * Exposes server operations that create, update, delete and look up class-model records (classes,
 * fields, methods and method parameters) for a client session, and broadcasts each change. Every
 * operation first rejects an invalid session through the inherited check. It then builds a fresh
 * mapper over the shared Database and hands the persistence work to it. Write operations publish
 * an event carrying the acting user ID, the record ID and, where known, a parent ID, but only
 * after the mapper call returns without a DatabaseException. Database failures are printed and
 * rethrown as RemoteException with the original as cause.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.SessionManager;
import coined.server.database.CClassMapper;
import coined.server.database.CFieldMapper;
import coined.server.database.CMethodMapper;
import coined.server.database.CMethodParamMapper;
import coined.server.database.Database;
import coined.server.exceptions.DatabaseException;
import coined.server.model.CClass;
import coined.server.model.CField;
import coined.server.model.CMethod;
import coined.server.model.CMethodParam;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * No fields are declared here, so each call works only with its arguments and with the session
 * manager, database and publishing that Handler provides.
 */
public class CClassHandler extends Handler
{	
	public CClassHandler(SessionManager sessionMgr, Database database, Logger logger)
	{
		super(sessionMgr, database, logger);
	}
	
	/**
	 * Inserts the class and returns cClass.getID() as read after the insert, so whatever ID the
	 * mapper leaves in the object is both published and returned.
	 */
	public long createCClass(String session, CClass cClass) throws RemoteException
	{
		// Runs before anything else, so an invalid session never reaches the user lookup or the
		// database.
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		CClassMapper cClassMapper = new CClassMapper(getDatabase());
		
		try
		{
			cClassMapper.insert(cClass);
			
			// Event payload: userID identifies who made the change and id the affected record;
			// class events carry no parentID because a class has no parent in this model.
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", cClass.getID());
			
			// Published inside the try, so a failed insert throws before any event goes out.
			publishEvent(session, "ClassInfo", 41, longProps, "CClass " + cClass.getID() + " has been created");
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			// The DatabaseException is kept as the cause, so the remote caller can see the
			// underlying error after the local stack trace is printed.
			throw new RemoteException("CClass could not be created.", ex);
		}
		return cClass.getID();		
	}

	/**
	 * Uses the same insert-then-publish sequence as createCClass, adding the field's parent class
	 * ID as parentID so listeners know which class gained the field.
	 */
	public long createField(String session, CField field) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		CFieldMapper fieldMapper = new CFieldMapper(getDatabase());
		
		try
		{
			fieldMapper.insert(field);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", field.getID()); 
			longProps.put("parentID", field.getParentClass());
			
			publishEvent(session, "FieldInfo", 61, longProps, "CField " + field.getID() + " has been created");
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CClass could not be created.", ex);
		}
		return field.getID();		
	}

	/**
	 * The event carries the method's owning class as parentID, read after the insert.
	 */
	public long createCMethod(String session, CMethod method) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		CMethodMapper methodMapper = new CMethodMapper(getDatabase());
		
		try
		{
			methodMapper.insert(method);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", method.getID()); 
			longProps.put("parentID", method.getParentClass());
			
			publishEvent(session, "MethodInfo", 101, longProps, "CField " + method.getID() + " has been created");
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMethod could not be created.", ex);
		}
		return method.getID();		
	}
	
	/**
	 * For a parameter the parentID is the owning method, taken from getParentMethod, not a class.
	 */
	public long createCMethodParam(String session, CMethodParam param) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		CMethodParamMapper paramMapper = new CMethodParamMapper(getDatabase());
		
		try
		{
			paramMapper.insert(param);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", param.getID()); 
			longProps.put("parentID", param.getParentMethod());
			
			publishEvent(session, "MethodParamInfo", 161, longProps, "CMethodParam " + param.getID() + " has been created");
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMethod could not be created.", ex);
		}
		return param.getID();		
	}
	
	
	/**
	 * Deletes by ID alone; because no record is loaded, the event cannot include a parentID.
	 */
	public void deleteCClass(String session, long classID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		long userID = getSessionMgr().getUserID(session);
		
		CClassMapper cClassMapper = new CClassMapper(getDatabase());
		
		try
		{
			// The event below is sent only if this delete returns without a DatabaseException.
			cClassMapper.delete(classID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", classID);
			
			publishEvent(session, "ClassInfo", 42, longProps, "CClass " + classID + " has been deleted");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CClass could not be deleted", ex);
		}
	}

	public void deleteField(String session, long fieldID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		long userID = getSessionMgr().getUserID(session);
		
		CFieldMapper mapper = new CFieldMapper(getDatabase());
		
		try
		{
			mapper.delete(fieldID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", fieldID);
						
			publishEvent(session, "FieldInfo", 62, longProps, "CField " + fieldID + " has been deleted");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CField could not be deleted", ex);
		}	
		
	}
	
	/**
	 * Like deleteField, this publishes only userID and id, since the deleted method's parent is
	 * never read.
	 */
	public void deleteMethod(String session, long methodID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		long userID = getSessionMgr().getUserID(session);
		
		CMethodMapper mapper = new CMethodMapper(getDatabase());
		
		try
		{
			mapper.delete(methodID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", methodID);
						
			publishEvent(session, "MethodInfo", 102, longProps, "CField " + methodID + " has been deleted");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMethod could not be deleted", ex);
		}	
	}
	
	/**
	 * Writes the whole CClass through the mapper's update and then publishes under ClassInfo with
	 * the record's own ID.
	 */
	public void updateCClass(String session, CClass cClass) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		long userID = getSessionMgr().getUserID(session);
		
		CClassMapper mapper = new CClassMapper(getDatabase());
		
		try
		{
			mapper.update(cClass);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", cClass.getID());		
						
			publishEvent(session, "ClassInfo", 40, longProps, "CClass " + cClass.getID() + " has been updated");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CClass could not be updated.", ex);
		}
	}
	
	/**
	 * Unlike the write methods, this needs no user ID; it checks the session and returns whatever
	 * findByID yields, null included.
	 */
	public CClass getCClassByID(String session, long classID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		CClassMapper mapper = new CClassMapper(getDatabase());

		CClass cClass = null;
		
		try
		{
			cClass = mapper.findByID(classID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CClass not found.", ex);
		}
		catch (Exception ex)
		{
			// Any other exception from the lookup, runtime ones included, is wrapped too, so
			// callers only ever receive RemoteException.
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return cClass;	
	}
	
	public CMethod getCMethodByID(String session, long methodID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		CMethodMapper mapper = new CMethodMapper(getDatabase());
		CMethod method = null;
		
		try
		{
			method = mapper.findByID(methodID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Method not found.", ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return method;	
	}
	
	public CField getCFieldByID(String session, long fieldID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		CFieldMapper mapper = new CFieldMapper(getDatabase());

		CField field = null;
		
		try
		{
			field = mapper.findByID(fieldID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Field not found.", ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return field;	
	}
	
	public CMethodParam getCMethodParamByID(String session, long paramID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		CMethodParamMapper mapper = new CMethodParamMapper(getDatabase());

		CMethodParam param = null;
		
		try
		{
			param = mapper.findByID(paramID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Method not found.", ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return param;	
	}
	
	/**
	 * Converts the mapper's list to an array; a null list becomes an empty array, so callers never
	 * get null here.
	 */
	public CClass[] getCClassesByProject(String session, long projectID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CClass> classList = null;
		
		CClassMapper mapper = new CClassMapper(getDatabase());
		
		try
		{
			classList = mapper.getCClasssByProject(projectID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Classes could not be determined.", ex);
		}
		// For example, a list of three classes gives a three-element array, because toArray with a
		// zero-length array makes the list allocate one of the right size.
		return classList != null ? classList.toArray(new CClass[0]) : new CClass[0]; 
	}
	
	/**
	 * Passes the whole ID array to the mapper in a single call; the order of results and the
	 * handling of unknown IDs are left to findByIDs.
	 */
	public CClass[] getCClassesByIDs(String session, long[] classIDs) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CClass> classList = null;
		
		CClassMapper mapper = new CClassMapper(getDatabase());
		
		try
		{
			classList = mapper.findByIDs(classIDs);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Class could not be determined.", ex);
		}
		
		return classList != null ? classList.toArray(new CClass[0]) : new CClass[0]; 	
	}
	
	/**
	 * Returns the fields whose parent is the given class, or an empty array when the mapper yields
	 * null.
	 */
	public CField[] getFieldsByClass(String session, long classID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CField> fields = null;
		
		CFieldMapper mapper = new CFieldMapper(getDatabase());
		
		try
		{
			fields = mapper.getFieldsByClass(classID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CFields could not be determined.", ex);
		}
		return fields != null ? fields.toArray(new CField[0]) : new CField[0]; 
	}
	
	/**
	 * Looks up parameters by the owning method's ID and applies the same null-to-empty-array rule.
	 */
	public CMethodParam[] getCMethodParamsByMethod(String session, long methodID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CMethodParam> params = null;
		
		CMethodParamMapper mapper = new CMethodParamMapper(getDatabase());
		
		try
		{
			params = mapper.getParamsByMethodID(methodID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Method Params could not be determined.", ex);
		}
		return params != null ? params.toArray(new CMethodParam[0]) : new CMethodParam[0]; 
	}
	
	public CMethod[] getCMethodsByClass(String session, long classID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CMethod> methods = null;
		
		CMethodMapper mapper = new CMethodMapper(getDatabase());
		
		try
		{
			methods = mapper.getMethodsByClass(classID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Methods could not be determined.", ex);
		}
		return methods != null ? methods.toArray(new CMethod[0]) : new CMethod[0]; 
	}

	/**
	 * Performs the same steps as createField: insert, then a FieldInfo event whose parentID is the
	 * field's class.
	 */
	public long createCField(String session, CField field) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		CFieldMapper mapper = new CFieldMapper(getDatabase());
		
		try
		{
			mapper.insert(field);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", field.getID());
			longProps.put("parentID", field.getParentClass());
			
			publishEvent(session, "FieldInfo", 61, longProps, "CField " + field.getID() + " has been created");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CField could not be created.", ex);
		}
		return field.getID();		
	}

	/**
	 * After the update, republishes with parentID so listeners learn which class the changed field
	 * belongs to.
	 */
	public void updateCField(String session, CField field) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		CFieldMapper mapper = new CFieldMapper(getDatabase());
		
		try
		{
			mapper.update(field);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", field.getID());
			longProps.put("parentID", field.getParentClass());
			
			publishEvent(session, "FieldInfo", 60, longProps, "CField " + field.getID() + " has been updated");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CField could not be updated.", ex);
		}
		
		
	}
	
	/**
	 * The event includes the method's parent class, read from the object after the update.
	 */
	public void updateCMethod(String session, CMethod method) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		CMethodMapper mapper = new CMethodMapper(getDatabase());
		
		try
		{
			mapper.update(method);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", method.getID());
			longProps.put("parentID", method.getParentClass());
			
			publishEvent(session, "MethodInfo", 100, longProps, "CMethod " + method.getID() + " has been updated");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMethod could not be updated.", ex);
		}
		
		
	}
	
	/**
	 * parentID is again the owning method, matching the event sent when the parameter was created.
	 */
	public void updateCMethodParam(String session, CMethodParam param) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		CMethodParamMapper mapper = new CMethodParamMapper(getDatabase());
		
		try
		{
			mapper.update(param);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", param.getID());
			longProps.put("parentID", param.getParentMethod());
			
			publishEvent(session, "MethodParamInfo", 160, longProps, "CMethodParam " + param.getID() + " has been updated");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMethodParam could not be updated.", ex);
		}
		
		
	}
}
