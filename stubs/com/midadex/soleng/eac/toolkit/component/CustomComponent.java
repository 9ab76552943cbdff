// Stand-in for the host deployment toolkit's base class of custom components.
// The toolkit is the host program that creates a component and hands it its
// configured properties and working directory; it is not rebuilt here.
package com.midadex.soleng.eac.toolkit.component;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class CustomComponent {
    private Map<String, String> properties = new HashMap<String, String>();
    private File workingDir;

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }
}
