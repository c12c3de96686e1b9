package app.calls.model;

/**
 * Where the creation of a new account stands; the code goes out with the CREATION broadcast.
 */
public enum CreationState {
    Idle,
    Creating,
    Asking_Validate_Code,
    Wait_Request_New_Validate_Code_Result,
    Validating,
    Created;

    public int getCode() {
        return ordinal();
    }
}
