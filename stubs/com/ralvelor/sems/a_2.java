/* Stand-in for the vendor SEMS SDK (com.ralvelor.sems): completion callback of a script run. */
package com.ralvelor.sems;

public interface a_2 {
    void a(int result);
}
