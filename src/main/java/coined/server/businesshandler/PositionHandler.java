/*
 * Reads and writes object positions for the caller's current project through a CPositionMapper.
 * Position changes are broadcast as one compact text event on the PositionInfo channel of the
 * session's project.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.SessionManager;
import coined.server.database.CPositionMapper;
import coined.server.database.Database;
import coined.server.exceptions.DatabaseException;
import coined.server.model.Position;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionHandler extends Handler {

    public PositionHandler(SessionManager sessionMgr, Database database,
			Logger logger) {
    	super(sessionMgr, database, logger);
	}

    /**
	 * Returns the Objects-Positions in the current Project
	 * @param session the session
	 * @return      Positions of the Project
	 * @throws RemoteException 
	 */
	public Position[] getPositionsByProject(String session) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
        ClientInfo ci = getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		List<Position> positionList = null;
		// Without a current project (ID 0 or below), no query runs and an empty array is returned.
		if (projectID > 0) {
			CPositionMapper mapper = new CPositionMapper(getDatabase());
			try {
				positionList = mapper.getPositionsByProject(projectID);
			} catch (DatabaseException ex) {
				ex.printStackTrace();
				throw new RemoteException("Positions could not be determined.", ex);
			}
		}
		return positionList != null ? positionList.toArray(new Position[0]) : new Position[0];
	}
	
	/**
     * update Positions.
     * @throws RemoteException 
     */
    public void updatePositions(Position[] positions, String session) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
        CPositionMapper mapper = new CPositionMapper(getDatabase());
        try {
			// The database write happens before the emptiness check, and the event is sent only
			// for a non-empty array.
			mapper.updatePositions(positions);
			if (positions != null && positions.length > 0) {
				HashMap<String, Long> longProps = new HashMap<String, Long>();
				longProps.put("userID", userID);
				// The id property is 0 because one event covers many objects; the affected object
				// IDs travel in the text content.
				longProps.put("id", 0L);
				// "objID:x:y" entries, comma separated
				String posAsStr = "";
				for (Position p : positions) {
					// Each entry gets a leading comma, and the first comma is cut off afterwards.
					// For example, positions (5,10,20) and (7,3,4) give ",5:10:20,7:3:4", then
					// "5:10:20,7:3:4". The length check above keeps substring(1) from running on
					// an empty string.
					posAsStr += ",";
					posAsStr += String.format("%s:%s:%s", p.getObjID(),
							p.getX(), p.getY());
				}
				posAsStr = posAsStr.substring(1);
				publishEvent(session, "PositionInfo",
						220, longProps,
						posAsStr);
			}
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Positions could not be determined.", ex);
		}
    }
}
