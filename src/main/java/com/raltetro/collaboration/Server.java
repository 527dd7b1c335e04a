/*
 * Command-line entry point that gathers settings, configures a CollaborationServer and starts it.
 * Each setting comes from the property file given with -f when that file defines it, otherwise
 * from the matching command-line option, otherwise from a built-in default, so file values win
 * over options. It then checks the port, prints warnings unless quiet, decides on client
 * verification, possibly by asking on standard input, and registers a shutdown hook that calls
 * stop() before calling start().
 */
package com.raltetro.collaboration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class Server {
    public static void main(String[] args) {
        
        Options options = new Options();

        // Options built with a short and a long name accept either form, such as -f or
        // --propertyFile; the keystore and verification options have a single name and are given
        // as -keystoreLocation and so on.
        Option propertyFile = new Option("f","propertyFile", true,"Property file for all command line arguments");
        propertyFile.setArgName("PROPERTYFILE");
        
        Option useSSL = new Option("s","useSSL", false,"Enable SSL for this server.");
        
        Option _interface = new Option("i","interface", true,"Interface or hostname the server should listen on.\nIf not set, the server listens on all interfaces");
        _interface.setArgName("INTERFACE");
        Option context = new Option("c","context", true,"The context URL the server will listen on. Default value is /raltetro/rtc");
        context.setArgName("CONTEXT");
        Option port = new Option("p","port", true,"The port the server will listen on. Default value is 9093.");
        port.setArgName("PORT");
        
        Option serverToken = new Option("t","serverToken", true,"The unique token that allows to verify incoming client connections.");
        serverToken.setArgName("TOKEN");
        
        Option quiet = new Option("q","quiet", false,"Hide startup messages");

        Option logLevel = new Option("l","logLevel", true,"The log level. Default ist WARNING.");
        logLevel.setArgName("LOGLEVEL");

        Option printUsage = new Option("h","help", false,"Print usage.");

        Option keystoreLocation = new Option("keystoreLocation", true,"The path to the Java keystore containing the SSL certificates if SSL is enabled.");
        keystoreLocation.setArgName("KEYSTORE");
        
        Option keystorePassword = new Option("keystorePassword", true,"The password for the Java keystore containing the SSL certificates if SSL is enabled.");
        keystorePassword.setArgName("PASSWORD");
        
        Option disableClientVerification = new Option("disableClientVerification", false,"Disable verification of incoming client connections.");
        
        options.addOption(printUsage);
        options.addOption(quiet);
        options.addOption(propertyFile);
        options.addOption(serverToken);
        options.addOption(port);
        options.addOption(_interface);
        options.addOption(context);
        options.addOption(useSSL);
        options.addOption(keystoreLocation);
        options.addOption(keystorePassword);
        options.addOption(logLevel);
        options.addOption(disableClientVerification);
        
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            // On a parse failure System.exit does not return, so cmd is never null after this
            // block.
            cmd = parser.parse(options, args);
        } catch (Exception ex) {
            System.err.println("Error parsing the command line. "+ex.getLocalizedMessage());
            printUsage(options);
            System.exit(1);
        }

        // Help is checked before the property file is read, so -h prints usage and returns even
        // when other options are set.
        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }
        
        // Null in each of these locals means not yet decided; the property file fills some, and
        // the block below fills only those still null.
        Level _logLevel = null;
        Boolean _useSSL = null;
        Boolean _disableClientVerification = null;
        Boolean _quiet = null;
        String _interfaceString = null;
        String _context = null;
        Integer _port = null;
        String _keystoreLocation = null;
        String _keystorePassword = null;
        String _serverToken = null;

        String propertyFileString = cmd.getOptionValue("propertyFile");
        if (propertyFileString != null && !propertyFileString.isEmpty()) {
            // The stream is closed by try-with-resources; an IOException while opening or loading
            // exits with status 1 before any server is built.
            try (InputStream input = new FileInputStream(propertyFileString)) {
                Properties prop = new Properties();

                prop.load(input);

                String useSSLs = prop.getProperty("collaboration.useSSL");
                if (useSSLs != null){
                    // Boolean.parseBoolean yields true only for "true" in any case, so a value
                    // such as "yes" turns the setting off rather than failing.
                    _useSSL = Boolean.parseBoolean(useSSLs);
                }
                String logLevels = prop.getProperty("collaboration.logLevel");
                if (logLevels != null){
                    try {
                        // Upper-casing lets "fine" match FINE; an unknown name exits with status
                        // 1.
                        _logLevel = Level.parse(logLevels.toUpperCase());
                    } catch (java.lang.IllegalArgumentException e){
                        System.out.println("Unknown loglevel: "+e.getLocalizedMessage());
                        System.exit(1);
                    }
                }
                String disableClientVerificationS = prop.getProperty("collaboration.disableClientVerification");
                if (disableClientVerificationS != null){
                    _disableClientVerification = Boolean.parseBoolean(disableClientVerificationS);
                }
                String quietS = prop.getProperty("collaboration.quiet");
                if (quietS != null){
                    _quiet = Boolean.parseBoolean(quietS);
                }
                String portS = prop.getProperty("collaboration.port");
                if (portS != null){
                    _port = Integer.parseInt(portS);
                }
                // Text settings are copied as found, and an absent key leaves null so the command
                // line or default applies later; note the keystore key is
                // collaboration.keystorePath.
                _interfaceString = prop.getProperty("collaboration.interface");
                _context = prop.getProperty("collaboration.context");
                _keystoreLocation = prop.getProperty("collaboration.keystorePath");
                _keystorePassword = prop.getProperty("collaboration.keystorePassword");
                _serverToken = prop.getProperty("collaboration.serverToken");
            } catch (IOException ex) {
                System.out.println("Error reading propertyfile "+propertyFileString+": "+ex.getLocalizedMessage());
                System.exit(1);
            }
        }
        
        try {
            
            // Any exception here, such as an unknown log level or a non-numeric port, prints usage
            // and exits with status 1.
            if (_logLevel == null){
                String logLevelString = cmd.hasOption("logLevel") ? cmd.getOptionValue("logLevel") : null;
                if (logLevelString != null){
                    _logLevel = Level.parse(logLevelString.toUpperCase());
                } else {
                    _logLevel = Level.WARNING;
                }
            }
            // The WARNING default hides the INFO start, stop and statistics messages of
            // CollaborationServer.
            CollaborationServer.LOGGER.setLevel(_logLevel);
            if (_useSSL == null) {
                _useSSL = cmd.hasOption("useSSL");
            }
            if (_disableClientVerification == null){
                _disableClientVerification = cmd.hasOption("disableClientVerification");
            }
            if (_quiet == null){
                _quiet = cmd.hasOption("quiet");
            }
            if (_interfaceString == null){
                // An empty interface string makes CollaborationServer skip setHostname, so it
                // keeps the default binding.
                _interfaceString = cmd.hasOption("interface") ? cmd.getOptionValue("interface") : "";
            }
            if (_context == null) {
                _context = cmd.hasOption("context") ? cmd.getOptionValue("context") : "/raltetro/rtc";
            }
            if (_port == null) {
                _port = cmd.hasOption("port") ? Integer.parseInt(cmd.getOptionValue("port")) : 9093;
            }
            if (_keystoreLocation == null){
                _keystoreLocation = cmd.getOptionValue("keystoreLocation");
            }
            if (_keystorePassword == null){
                _keystorePassword = cmd.getOptionValue("keystorePassword");
            }
            if (_serverToken == null){
                _serverToken = cmd.getOptionValue("serverToken");
            }
        } catch (Exception ex) {
            System.err.println("Error parsing the command line. "+ex.getLocalizedMessage());
            printUsage(options);
            System.exit(1);
        }
        
        final CollaborationServer c = new CollaborationServer();
        c.setHostname(_interfaceString);
        c.setContext(_context);
        // The range is checked only now, after hostname and context were set; for example 70000
        // logs a severe message and returns without starting, while 0 and 65535 both pass.
        if (_port < 0 || _port > 65535) {
            CollaborationServer.LOGGER.severe("Invalid Port Number: " + _port + ", not starting server");
            return;
        }
        c.setPort(_port);

        if (!_useSSL && !_quiet) {
            System.out.println("+-------------------------------------------------------------------+");
            System.out.println("| SSL security disabled! This is insecure and will not work with    |");
            System.out.println("| secure clients.                                                   |");
            System.out.println("| If you have clients running in a secure context, you will         |");
            System.out.println("| probably want to run this server behind a terminating SSL proxy!  |");
            System.out.println("+-------------------------------------------------------------------+");
        }

        // Keystore path and password are passed even with SSL off; CollaborationServer reads them
        // only when SSL is enabled.
        c.setSSLEnabled(_useSSL);
        c.setKeystoreLocation(_keystoreLocation);
        c.setKeystorePassword(_keystorePassword);
        // Three outcomes: verification disabled by flag; a token present, so verification is on
        // with that token; or no token, so the operator is asked whether to continue without
        // verification.
        if (!_disableClientVerification){
            if (_serverToken == null || _serverToken.isEmpty()){
                System.out.println("+-------------------------------------------------------------------+");
                System.out.println("| Missing server token. This will disable verification of           |");
                System.out.println("| incoming client requests and is therefore insecure!!!             |");
                System.out.println("|                                                                   |");
                System.out.println("| Do you want to continue without client verification? ([y]es/[N]o) |");
                System.out.println("+-------------------------------------------------------------------+");
                
                // Blocks for one line on standard input; only "y" or "yes", in any case,
                // continues, while any other answer, end of input or a read error returns from
                // main without starting the server.
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                String answer;           
                try {           
                    answer = reader.readLine();            
                    if (answer == null || (!answer.equalsIgnoreCase("yes") && !answer.equalsIgnoreCase("y"))){
                        if (!_quiet) System.out.println("Ok, exiting.");
                        return;
                    }
                    // No server token is set in this branch.
                    c.setVerifyClients(false);
                    if (!_quiet){
                        System.out.println("+-------------------------------------------------------------------+");
                        System.out.println("| Client verification DISABLED! Proceed at your own risk!           |");
                        System.out.println("+-------------------------------------------------------------------+");
                    }
                    CollaborationServer.LOGGER.warning("Client verification DISABLED!");
                } catch (IOException e) {
                    return;
                }
            } else {
                c.setVerifyClients(true);
                c.setServerToken(_serverToken);
            }
        } else {
            c.setVerifyClients(false);
            if (!_quiet){
                System.out.println("+-------------------------------------------------------------------+");
                System.out.println("| Client verification DISABLED! Proceed at your own risk!           |");
                System.out.println("+-------------------------------------------------------------------+");
            }
            CollaborationServer.LOGGER.warning("Client verification DISABLED!");
        }

        // The hook is registered before start(), so it also runs when start() returns early;
        // stop() then clears the shared token and only logs that no server exists.
        Runtime.getRuntime().addShutdownHook(new Thread(c::stop));
        c.start();
    }
    
    private static final String VERSION = "1.0.0";
    
    /**
     * Prints the generated option list under a usage line that names the jar with VERSION.
     */
    private static void printUsage(Options options){
        HelpFormatter help=new HelpFormatter();
        help.printHelp("java -jar raltetro-collaboration-server-"+VERSION+"-all.jar", options);
    }
}
