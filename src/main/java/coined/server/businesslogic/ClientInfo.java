package coined.server.businesslogic;

public class ClientInfo {
    private String session = "";
    
    private long userID = 0;
    
    private long projectID = -1L;
    
    public ClientInfo(String session) {
        this.session = session;
    }
    
    public String getSession() {
        return session;
    }
    
    public void setCurrentProjectID(long projectID) {
        this.projectID = projectID;
    }
    
    public void closeProject() {
        projectID = -1L;
    }
    
    public long getUserID() {
        return this.userID;
    }
    
    public void setUserID(long userID) {
        this.userID = userID;
    }
    
    public boolean hasOpenedAProject() {
        if(projectID > 0) return true;
        
        return false;
    }
    
    /**
     * This method does not check if the user has an open project; it returns
     * the stored project ID as it is.
     * 
     * @return the ProjectID the user currently has opened, or -1 if none is set.
     */
    public long getCurrentProjectID() {
        return this.projectID;
    }
}
