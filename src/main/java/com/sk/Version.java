/*
 * Prints build information for the client to standard output and exposes its release number to
 * other code. The `main` method picks one of two outputs from its first argument. With `-v` it
 * prints a header, build fields and then one block per component, each giving a version, a date
 * and a tag. With any other input it prints only the string from `getVersion`. Nothing is read
 * from files, resources or the environment: every value printed is a literal in this class, so
 * editing the report means editing these strings.
 */
package com.sk;

/**
 * Has only static members and no fields, so it keeps no state between calls. No constructor is
 * declared, so Java supplies a public no-argument one, but neither method needs an instance.
 */
public class Version
{
    /**
     * Entry point. Every path only writes to `System.out` and returns normally. When the JVM
     * started here and no other non-daemon threads are running, the process ends with exit status
     * 0 whichever branch ran.
     */
    public static void main(String argv[])
    {
        // The length test runs first so that `argv[0]` is never read from an empty array, which
        // would throw `ArrayIndexOutOfBoundsException`. Putting the literal on the left means a
        // null element gives false rather than a `NullPointerException`. Only the first argument
        // is checked and the match is exact and case-sensitive. So `{"-v", "x"}` takes this
        // branch, while `{"x", "-v"}`, `{"-V"}` and `{"--v"}` all fall to the short output below.
        if(argv.length > 0 && "-v".equals(argv[0]))
        {
            // Header of the long report. Every line after it is printed in source order, since
            // each `println` call writes in turn to the same stream.
            System.out.println("SK Java Client - Version Info:");
            // The embedded `"\n"` plus the line ending that `println` adds leaves one empty line
            // under the dashes. The embedded character is always a bare line feed, while `println`
            // ends the line with the platform's `line.separator`. So on a system whose separator
            // is not a bare line feed, the two kinds of break differ in the raw bytes.
            System.out.println("------------------------------\n");
            System.out.println("Build Date: 2008-01-23 18:01:39");
            System.out.println("Built By: Administrator");
            // Holds its own copy of the release number, separate from the literal returned by
            // `getVersion`. Changing one without the other makes the `-v` report and the short
            // output disagree.
            System.out.println("Version: 3.11.0");
            System.out.println("Device:  soe_w580i_laura");
            System.out.println("Deriv:   testclient");
            // The symbol list is printed exactly as written, including its run of adjacent commas.
            // No code splits, trims or checks it, so any edit to this text shows up in the output
            // unchanged.
            System.out.println("Symbols: soe, soe_w580i,pim,api_wma,api_cldc11,api_midp20,support_video,pushregistry,filesystem,api_nokiaui,no_sync_paint,,,,soe_w580i");
            // Sets the layout used by every component block that follows. A leading `"\n"` gives a
            // blank line between blocks. Then comes the component name on its own line, and then
            // three tab-indented lines in the form `key= value`, with the space after the equals
            // sign. Because every piece is a string literal, Java folds each concatenation into
            // one constant string at compile time, so each block costs a single `println` call.
            System.out.println("\n" + 
                "ISKML\n" +
                "\tversion= 1.11.2.22\n" +
                "\tdate= Mon Jan 21 15:58:41 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            // To add a component, copy a whole block and keep the leading newline and tab
            // prefixes. Otherwise the new entry will run into the previous one or lose its
            // indentation. Each `println` writes one block, so the order of calls is the order
            // readers see.
            System.out.println("\n" + 
                "HttpRequest\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "HttpResponse\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "HttpServer\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ServerHttpConnection\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "SocketHttpServer\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            // The version and date differ from block to block and are written by hand. No code
            // keeps them in step with the components they describe, so each literal has to be
            // updated on its own.
            System.out.println("\n" + 
                "ContentServer\n" +
                "\tversion= 1.232.2.17\n" +
                "\tdate= Thu Dec 13 17:32:06 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "InterpreterOperation\n" +
                "\tversion= 1.15.8.5\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "JSEngine\n" +
                "\tversion= 1.150.2.14\n" +
                "\tdate= Mon Nov 12 10:29:24 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Main\n" +
                "\tversion= 1.122.6.14\n" +
                "\tdate= Thu Dec 13 16:45:51 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "RuntimeError\n" +
                "\tversion= 1.1.4.2\n" +
                "\tdate= Thu Oct 11 14:54:38 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ConnectorBase\n" +
                "\tversion= 1.1.2.10\n" +
                "\tdate= Tue Jan 22 15:17:55 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ConnectorController\n" +
                "\tversion= 1.1.2.10\n" +
                "\tdate= Fri Nov 16 15:43:08 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "FileConnector\n" +
                "\tversion= 1.1.2.8\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "HttpConnector\n" +
                "\tversion= 1.1.2.7\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "LegacySMSConnector\n" +
                "\tversion= 1.1.2.5\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "MMSConnector\n" +
                "\tversion= 1.1.2.6\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Message\n" +
                "\tversion= 1.1.2.7\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "PoolObject\n" +
                "\tversion= 1.1.2.7\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "SMSConnector\n" +
                "\tversion= 1.1.2.9\n" +
                "\tdate= Tue Jan 22 10:02:24 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "AppLoader\n" +
                "\tversion= 1.3.6.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "BufStatService\n" +
                "\tversion= 1.7.2.5\n" +
                "\tdate= Thu Oct 25 10:36:12 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "CameraService\n" +
                "\tversion= 1.3.10.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ChannelManagementService\n" +
                "\tversion= 1.35.4.5\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "DeviceService\n" +
                "\tversion= 1.5.8.6\n" +
                "\tdate= Thu Dec 13 16:45:51 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "FlickrService\n" +
                "\tversion= 1.3.6.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "FormatDateService\n" +
                "\tversion= 1.8.6.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "HttpService\n" +
                "\tversion= 1.53.6.6\n" +
                "\tdate= Thu Nov 15 16:53:35 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "IService\n" +
                "\tversion= 1.7.14.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "LogService\n" +
                "\tversion= 1.7.2.4\n" +
                "\tdate= Thu Dec 13 14:46:33 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "MediaPlayerService\n" +
                "\tversion= 1.75.2.10\n" +
                "\tdate= Thu Nov  1 19:52:55 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "MessageHandlerService\n" +
                "\tversion= 1.11.6.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "PIMService\n" +
                "\tversion= 1.2.10.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "PushRegisterService\n" +
                "\tversion= 1.12.10.5\n" +
                "\tdate= Tue Oct 16 16:26:03 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "SMSService\n" +
                "\tversion= 1.21.10.6\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "SyncService\n" +
                "\tversion= 1.1.2.5\n" +
                "\tdate= Thu Nov 15 16:53:35 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "WapService\n" +
                "\tversion= 1.19.10.6\n" +
                "\tdate= Tue Oct 16 16:26:03 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "DialogHandler\n" +
                "\tversion= 1.4.2.2\n" +
                "\tdate= Thu Nov  1 19:52:55 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "IUIListener\n" +
                "\tversion= 1.1.10.5\n" +
                "\tdate= Wed Oct 31 15:36:40 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            // The tag line repeats the same literal in every block of this report. Changing the
            // tag therefore means editing each block, as no shared constant or variable feeds
            // them.
            System.out.println("\n" + 
                "Page\n" +
                "\tversion= 1.198.8.29\n" +
                "\tdate= Wed Jan 23 17:07:22 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "SKCommand\n" +
                "\tversion= 1.11.14.5\n" +
                "\tdate= Wed Oct 10 13:49:19 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "BaseComponent\n" +
                "\tversion= 3.1.10.21\n" +
                "\tdate= Tue Jan 22 00:14:46 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "BitmapFont\n" +
                "\tversion= 3.3.6.10\n" +
                "\tdate= Mon Dec  3 15:17:46 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Button\n" +
                "\tversion= 3.2.8.24\n" +
                "\tdate= Tue Jan 22 00:14:46 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ClientCanvas\n" +
                "\tversion= 3.6.2.18\n" +
                "\tdate= Tue Jan 22 00:14:46 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Container\n" +
                "\tversion= 3.10.2.27\n" +
                "\tdate= Tue Jan 22 15:49:58 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "IComponent\n" +
                "\tversion= 3.1.10.7\n" +
                "\tdate= Thu Nov 29 15:47:10 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "IItemGroup\n" +
                "\tversion= 3.1.10.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "InputField\n" +
                "\tversion= 3.3.2.8\n" +
                "\tdate= Wed Oct 31 15:09:14 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "List\n" +
                "\tversion= 3.2.2.13\n" +
                "\tdate= Fri Oct 26 10:32:39 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Primitive\n" +
                "\tversion= 1.1.2.3\n" +
                "\tdate= Thu Dec 13 16:45:51 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ProgressBar\n" +
                "\tversion= 3.1.10.6\n" +
                "\tdate= Wed Oct 17 13:35:46 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "RadioButton\n" +
                "\tversion= 3.1.10.5\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Scrollbar\n" +
                "\tversion= 3.1.10.5\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "Ticker\n" +
                "\tversion= 3.1.10.13\n" +
                "\tdate= Tue Jan 22 15:42:04 2008\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "CameraUtil\n" +
                "\tversion= 1.1.10.5\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ChannelDescriptor\n" +
                "\tversion= 1.3.8.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "IResourceConsumer\n" +
                "\tversion= 1.1.10.3\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ImageUtil\n" +
                "\tversion= 1.7.10.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "LanguageMap\n" +
                "\tversion= 1.7.6.6\n" +
                "\tdate= Thu Oct 25 10:36:12 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ResourceCache\n" +
                "\tversion= 1.3.6.4\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ResourceDescriptor\n" +
                "\tversion= 1.15.6.5\n" +
                "\tdate= Wed Oct 10 13:49:18 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "ResourceManager\n" +
                "\tversion= 1.17.2.9\n" +
                "\tdate= Thu Dec 13 16:45:51 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            System.out.println("\n" + 
                "UpdateManager\n" +
                "\tversion= 1.111.2.10\n" +
                "\tdate= Thu Dec 13 14:46:33 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

            // Last block of the long report. After it the `-v` branch ends with no trailing
            // separator line, so the output stops right after this block's tag line and the line
            // ending that `println` adds.
            System.out.println("\n" + 
                "XMLPullParser\n" +
                "\tversion= 1.35.6.7\n" +
                "\tdate= Sun Oct 14 21:16:32 2007\n" +
                "\ttag= rel-3-11-0-6-20080122");

        }
        else
        {
            // Default branch, also taken when no arguments are given. It prints just the string
            // from `getVersion` followed by a line ending, so a caller reading standard output
            // gets exactly one line holding the release number.
            System.out.println(getVersion());
        }
    }

    /**
     * Can be called from other classes without running `main` or printing anything. It takes no
     * input and reads no state, so every call gives the same result.
     */
    public static String getVersion()
    {
        // A string literal is interned by Java, so every call returns the same `String` object and
        // never null. This value has to match the one printed in the `-v` report, which is kept as
        // a separate literal.
        return "3.11.0";
    }
}
