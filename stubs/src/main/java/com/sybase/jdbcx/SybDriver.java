// Stand-in for the Sybase jConnect driver interface.
package com.sybase.jdbcx;

public interface SybDriver {

    void setVersion(int version);
}
