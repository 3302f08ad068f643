/*
 * Turns the command-line string array into one Args object. parse walks the arguments from left to
 * right while each starts with a dash and stores option values in these package-visible fields.
 * The first argument without a dash becomes the MIDlet name, and everything after it is ignored.
 * Options that take a value read it from the next element. A missing or non-numeric value, or an
 * unknown option, makes parse throw a RuntimeException through usage or unrecognizedArg. Trace
 * options and a few others are accepted and dropped. Fields left unset keep the Java defaults or
 * the values set in the constructor.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.util.Hashtable;

/**
 * Values parsed from the command line.
 */
final class Args
{
    //
    // Attributes
    //

    int iMIDletSuiteId;

    /**
     * Set by -msin and left at 0 when absent. CMS picks the full AMS only when both this and the
     * suite id are nonzero.
     */
    int iMIDletSuiteIncarnation;

    /**
     * Starts as UTF-8 from the constructor and is replaced only by the value after -jadenc, so it
     * is never null after parse.
     */
    String iJadEncoding;

    String iPath;
    
    /**
     * Filled by either -jar or -classpath, which are synonyms; whichever appears last wins, as
     * with every repeated option here.
     */
    String iJar;

    /**
     * Filled by either -jad or -descriptor.
     */
    String iJad;

    /**
     * The first argument that is not an option, if any.
     */
    String iMIDletName;

    /**
     * Set by -mid; 0 when absent.
     */
    int iMIDletId;

    String iAppClassName;
    
    String iEvent;

    /**
     * Set by the -auto flag, which takes no value.
     */
    boolean iAuto;

    /**
     * Access point name.
     */
    int iSuiteAPN;

    /**
     * Waiting interval before shutting down the VM.
     */
    int iShutdownWaitInterval;

    /**
     * Non-null if system properties were specified on the command line.
     */
    Hashtable iSystemProperties;

    /**
     * Set by the -test flag. CMS then uses a TestAMS whatever suite id was given.
     */
    boolean iTest;

    int iAppUID;

    int iCertificateChainId;

    //
    // Content Handler Application attributes
    //

    String iContentHandler;

    int iActiveConnectionId;

    /**
     * Set by -background, which also discards the argument that follows it, whatever that argument
     * is.
     */
    boolean iStartInBackground;
    
    
    //
    // Private attributes
    //

    /**
     * Command line arguments introducing values.
     */
    private static final String ACTIVE_CONNECTION_ID_ARG = "-acid";
    
    private static final String AUTO_ARG = "-auto";
    private static final String CH_ARG = "-ch";

    /**
     * Each of these names an option followed by a value, except -auto, -test and -debugger, which
     * stand alone.
     */
    private static final String CLASSPATH_ARG = "-classpath";
    private static final String DESCRIPTOR_ARG = "-descriptor";
    private static final String APP_ARG = "-app";
    private static final String ID_ARG = "-msid";
    private static final String PATH_ARG = "-path";
    private static final String JAD_ARG = "-jad";
    private static final String JADENC_ARG = "-jadenc";
    private static final String JAR_ARG = "-jar";
    private static final String INCARNATION_ARG = "-msin";
    private static final String MIDLET_ID_ARG = "-mid";
    private static final String APN_ARG = "-apn";
    private static final String EVENT_ARG = "-event";
    private static final String SHUTDOWN_WAIT_INTERVAL_ARG = "-swi";
    private static final String TEST_ARG = "-test";
    private static final String UID_ARG = "-uid";
    private static final String SUITENAME_ARG = "-suitename";
    private static final String SUITEHASH_ARG = "-suitehash";
    private static final String DEBUGGER_ARG = "-debugger";
    /**
     * The values of -port, -suitename and -suitehash are skipped unread; -debugger is dropped
     * without consuming anything.
     */
    private static final String PORT_ARG = "-port";
    private static final String CERTIFICATE_CHAIN_ID_ARG = "-ccid";
    /**
     * -D is matched as a prefix and only together with an equals sign, as in -Dname=value; a -D
     * argument without one falls through to unrecognizedArg.
     */
    private static final String PROPERTY_ARG = "-D";
    private static final String EQUALS = "=";
    /**
     * These trace options take no value and are only registered in sIgnoredArguments.
     */
    private static final String ALL_VERBOSE_TYPE = "-traceall";
    private static final String ALLOCATION_VERBOSE_TYPE = "-traceallocation";
    private static final String GC_VERBOSE_TYPE = "-tracegc";
    private static final String DETAILED_GC_VERBOSE_TYPE = "-tracegcverbose";
    private static final String CLASS_VERBOSE_TYPE = "-traceclassloading";
    private static final String DETAILED_CLASS_VERBOSE_TYPE = "-traceclassloadingverbose";
    private static final String VERIFIER_VERBOSE_TYPE = "-traceverifier";
    private static final String STACKMAPS_VERBOSE_TYPE = "-tracestackmaps";
    private static final String BYTE_CODE_VERBOSE_TYPE = "-tracebytecodes";
    private static final String METHODS_VERBOSE_TYPE = "-tracemethods";
    private static final String DETAILED_METHODS_VERBOSE_TYPE = "-tracemethodsverbose";
    private static final String STACK_CHUNKS_VERBOSE_TYPE = "-tracestackchunks";
    private static final String STACK_FRAMES_VERBOSE_TYPE = "-traceframes";
    private static final String EXCEPTIONS_VERBOSE_TYPE = "-traceexceptions";
    private static final String EVENTS_VERBOSE_TYPE = "-traceevents";
    private static final String MONITORS_VERBOSE_TYPE = "-tracemonitors";
    private static final String THREADING_VERBOSE_TYPE = "-tracethreading";
    private static final String NETWORKING_VERBOSE_TYPE = "-tracenetworking";
    

    /**
     * Each key maps to itself and only containsKey is used, so the table works as a set of option
     * names to accept and drop.
     */
    private static Hashtable sIgnoredArguments;

    /**
     * Runs once at class load and registers each of the 18 trace option strings.
     */
    static
    {
        // to build the map of ignored arguments
        sIgnoredArguments = new Hashtable();
        sIgnoredArguments.put(ALL_VERBOSE_TYPE, ALL_VERBOSE_TYPE);
        sIgnoredArguments.put(ALLOCATION_VERBOSE_TYPE, ALLOCATION_VERBOSE_TYPE);
        sIgnoredArguments.put(GC_VERBOSE_TYPE, GC_VERBOSE_TYPE);
        sIgnoredArguments.put(DETAILED_GC_VERBOSE_TYPE, DETAILED_GC_VERBOSE_TYPE);
        sIgnoredArguments.put(CLASS_VERBOSE_TYPE, CLASS_VERBOSE_TYPE);
        sIgnoredArguments.put(DETAILED_CLASS_VERBOSE_TYPE, DETAILED_CLASS_VERBOSE_TYPE);
        sIgnoredArguments.put(VERIFIER_VERBOSE_TYPE, VERIFIER_VERBOSE_TYPE);
        sIgnoredArguments.put(STACKMAPS_VERBOSE_TYPE, STACKMAPS_VERBOSE_TYPE);
        sIgnoredArguments.put(BYTE_CODE_VERBOSE_TYPE, BYTE_CODE_VERBOSE_TYPE);
        sIgnoredArguments.put(METHODS_VERBOSE_TYPE, METHODS_VERBOSE_TYPE);
        sIgnoredArguments.put(DETAILED_METHODS_VERBOSE_TYPE, DETAILED_METHODS_VERBOSE_TYPE);
        sIgnoredArguments.put(STACK_FRAMES_VERBOSE_TYPE, STACK_FRAMES_VERBOSE_TYPE);
        sIgnoredArguments.put(STACK_CHUNKS_VERBOSE_TYPE, STACK_CHUNKS_VERBOSE_TYPE);
        sIgnoredArguments.put(EXCEPTIONS_VERBOSE_TYPE, EXCEPTIONS_VERBOSE_TYPE);
        sIgnoredArguments.put(EVENTS_VERBOSE_TYPE, EVENTS_VERBOSE_TYPE);
        sIgnoredArguments.put(THREADING_VERBOSE_TYPE, THREADING_VERBOSE_TYPE);
        sIgnoredArguments.put(MONITORS_VERBOSE_TYPE, MONITORS_VERBOSE_TYPE);
        sIgnoredArguments.put(NETWORKING_VERBOSE_TYPE, NETWORKING_VERBOSE_TYPE);
    }

    /**
     * Initialize the fields that have non-zero defaults.
     */
    Args()
    {
        // -1 is kept when -apn or -swi is absent, instead of the Java default of 0.
        iSuiteAPN = -1;
        iJadEncoding = "UTF-8";
        iShutdownWaitInterval = -1;
    }

    /**
     * Create lists of the arguments' values as they appear on the command line.
     * @param aArgs are command line arguments
     * @return a new instance of Args.
     */
    static Args parse(String[] aArgs)
    {
        Args args = new Args();
        int argc = aArgs.length;
        // Trace for {"-msid","5","-auto","Game"}: -msid reads 5 and i becomes 2, -auto leaves i at
        // 3, and Game has no dash, so the loop breaks and it becomes iMIDletName.
        int i = 0;
        String arg;

        nextArg:
        while (i < argc)
        {
            arg = aArgs[i];

            // The first argument without a leading dash ends option parsing, with i left on it; an
            // empty string counts as such an argument.
            if (!arg.startsWith("-"))
            {
                break nextArg;
            }

            // read one command line argument
            String val = ++i < argc ? aArgs[i] : null;

            // i has already moved past the option, so val is the next element or null at the end.
            // Options with a value advance i again, while flags leave it so the next pass reads
            // val as an option.
            if (arg.startsWith(PROPERTY_ARG) && arg.indexOf(EQUALS) != -1)
            {
                // process a system property argument
                int separator = arg.indexOf(EQUALS);
                // For -Dfoo=bar the separator is at index 5, giving name foo and value bar; a
                // repeated name keeps its last value.
                String name = arg.substring(PROPERTY_ARG.length(), separator);
                String value = arg.substring(separator + 1);

                if (args.iSystemProperties == null)
                {
                    // Created only when the first property appears, so the field stays null when
                    // no -D is given.
                    args.iSystemProperties = new Hashtable(1);
                }

                args.iSystemProperties.put(name, value);
            }
            else if (sIgnoredArguments.containsKey(arg))
            {
                // argument ignored
                continue nextArg;
            }
            else if (ACTIVE_CONNECTION_ID_ARG.equals(arg))
            {
                // usage throws, so a missing value never reaches parseInt below; the same holds in
                // every branch that checks val.
                if (val == null)
                {
                    usage();
                }

                try
                {
                    // parseInt accepts a leading minus, so -acid -3 stores -3; non-numeric text
                    // goes to usage.
                    args.iActiveConnectionId = Integer.parseInt(val);
                    ++i;
                }
                catch (NumberFormatException x)
                {
                    usage();
                }
            }
            else if (AUTO_ARG.equals(arg))
            {
                args.iAuto = true;
            }
            else if (CH_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iContentHandler = val;
                ++i;
            }
            else if (CERTIFICATE_CHAIN_ID_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iCertificateChainId = Integer.parseInt(val);
                    ++i;
                }
                catch (NumberFormatException x)
                {
                    usage();
                }
            }
            else if (APP_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iAppClassName = val;
                ++i;
            }
            else if (EVENT_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iEvent = val;
                ++i;
            }
            else if (PATH_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iPath = val;
                ++i;
            }
            else if (CLASSPATH_ARG.equals(arg) || JAR_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iJar = val;
                ++i;
            }
            else if (DESCRIPTOR_ARG.equals(arg) || JAD_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iJad = val;
                ++i;
            }
            else if (ID_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    // aArgs[i] is the same element as val here, because i was advanced when val
                    // was read.
                    args.iMIDletSuiteId = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException x)
                {
                    usage();
                }
            }
            else if (INCARNATION_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iMIDletSuiteIncarnation = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException x)
                {
                    usage();
                }
            }
            else if (JADENC_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                args.iJadEncoding = val;
                ++i;
            }
            else if (MIDLET_ID_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iMIDletId = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException x)
                {
                    usage();
                }
            }
            else if (APN_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iSuiteAPN = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException nfx)
                {
                    usage();
                }
            }
            else if (SHUTDOWN_WAIT_INTERVAL_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iShutdownWaitInterval = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException nfx)
                {
                    usage();
                }
            }
            else if (TEST_ARG.equals(arg))
            {
                args.iTest = true;
            }
            else if (UID_ARG.equals(arg))
            {
                if (val == null)
                {
                    usage();
                }

                try
                {
                    args.iAppUID = Integer.parseInt(aArgs[i]);
                    ++i;
                }
                catch (NumberFormatException nfx)
                {
                    usage();
                }
            }
            else if (DEBUGGER_ARG.equals(arg))
            {
                // Argument ignored
                continue nextArg;
            }
            else if (PORT_ARG.equals(arg))
            {
                // Ignore arguments to -port
                ++i;
            }
            else if (SUITENAME_ARG.equals(arg) || SUITEHASH_ARG.equals(arg))
            {
                // Ignore arguments to -suitename and -suitehash
                ++i;
            }
            else if (arg.equals("-background"))
            {
                args.iStartInBackground = true;
                // The argument following -background is skipped
                ++i;
            }
            else
            {
                // Throws, so parsing stops at the first unknown option.
                unrecognizedArg(arg);
            }
        }

        // This is true only when the loop broke on a non-dash argument. If -port or a similar
        // option was last, i ends at argc + 1, and the name stays null.
        if (i < argc)
        {
            args.iMIDletName = aArgs[i];
        }

        return args;
    }

    /**
     * Throw an exception if the application identificaiton argument is not
     * recognized.
     * @param aArg is the unrecognized behaviour-controlling argument.
     */
    private static void unrecognizedArg(String aArg)
    {
        // Always throws, and the message names the offending argument.
        throw new RuntimeException("Unrecognized argument: " + aArg);
    }

    /**
     * Throw and exception if the start of an application value argument cannot be understood.
     */
    private static void usage()
    {
        // Never returns. The branches in parse depend on this, since they use the value right
        // after the null check.
        throw new RuntimeException("Bad command line");
    }
}
