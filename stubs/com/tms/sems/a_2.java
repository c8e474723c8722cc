/* Stand-in for the vendor TMS SEMS SDK (com.tms.sems): completion callback of a script run. */
package com.tms.sems;

public interface a_2 {
    void a(int result);
}
