/*
 * Holds four strings passed to the constructor in the order idutente, password, persona and
 * telefono. They are kept in public fields that the getters and setters also read and write.
 */
package net.prirevex.prirevex.data;

public class dataLogin {

    //-------------------------------------------------------------------------//
    // VARIABLE DECLARATION
    //-------------------------------------------------------------------------//
    public String dataIDUtente;
    /**
     * Stored as given in a plain field; nothing here checks or clears it. Because the field is
     * public, it can be changed without going through the setter.
     */
    public String dataPassword;
    public String dataUtente;
    public String dataTelefono;
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // CONFIGS ---> dataLogin
    //-------------------------------------------------------------------------//
    public dataLogin(String idutente, String password, String persona, String telefono) {
        // Arguments are stored without null checks, so any of the four fields may be null.
        dataIDUtente = idutente;
        dataPassword = password;
        dataUtente = persona;
        dataTelefono = telefono;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // GETTER & SETTER
    //-------------------------------------------------------------------------//
    public String getdataIDUtente(){ return dataIDUtente; }
    /**
     * Each setter overwrites its field with no validation, and the public field and its getter
     * always show the same value.
     */
    public void setdataIDUtente(String IDUtente){ dataIDUtente = IDUtente; }
    public String getdataPassword(){ return dataPassword; }
    public void setdataPassword(String Password){ dataPassword = Password; }
    public String getdataUtente(){ return dataUtente; }
    public void setdataUtente(String Utente){ dataUtente = Utente; }
    public String getdataTelefono(){ return dataTelefono; }
    public void setdataTelefono(String Telefono){ dataTelefono = Telefono; }
    //-------------------------------------------------------------------------//

}
