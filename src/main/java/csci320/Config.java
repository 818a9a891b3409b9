/*
 * Declares a string key-value configuration store that is loaded with read, queried and edited in
 * memory, then written back with save.
 */
package csci320;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

public interface Config {
    public void read() throws FileNotFoundException, IOException;

    public Set<String> getPropertySet();

    public String getPropertyVal(String property);

    public void setPropertyVal(String property, String prop_val);

    public void createProperty(String property, String prop_val);

    public void removeProperty(String property);

    public void save();
}
