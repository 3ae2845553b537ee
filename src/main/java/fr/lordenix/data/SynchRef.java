/*
 * Plain holder for a title, a URL and an id, all public strings that start as null and are filled
 * in by assigning the fields, since the only constructor is package-private and takes no
 * arguments. toString prints all three for logging.
 */
package fr.lordenix.data;

public class SynchRef {

    // ----------------------------------------------------------------
    //
    //          Propriétés
    //
    // ----------------------------------------------------------------
    public String url = null;
    public String title = null;
    public String id = null;

    // ----------------------------------------------------------------
    //
    //          Constructeur de d'initialisator
    //
    // ----------------------------------------------------------------
    SynchRef() { }

    // ----------------------------------------------------------------
    //
    //          TOSTRING
    //
    // ----------------------------------------------------------------
    @Override
    public String toString() {
        return "title : " + this.title + ", url : " + this.url + " (id : " + this.id + " )" ;
    }
}
