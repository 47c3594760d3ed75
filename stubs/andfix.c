/* Stand-in for AndFix's native library: empty, so that System.load succeeds on this machine. */
int andfix_stub;
