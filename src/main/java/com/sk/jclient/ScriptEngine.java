package com.sk.jclient;

import com.sk.jclient.io.ConnectorHub;
import com.sk.jclient.ui.DialogHandler;
import com.sk.jclient.ui.Fonts;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.Element;
import com.sk.jclient.util.FileStore;
import com.sk.jclient.util.Lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Small Javascript interpreter used to preprocess and script pages
 */
public final class ScriptEngine implements Lifecycle {

   /**
    * Lengths used to cut a keyword off the front of a statement, e.g. "if (a==1) {" minus its
    * first 2 characters leaves " (a==1) " as the condition.
    */
   private static final int IF_LENGTH       = "if".length();
   private static final int FUNCTION_LENGTH  = "function".length();
   private static final int LOCALFUNCTION_LENGTH  = "localfunction".length();
   private static final int RETURN_LENGTH   = "return".length();
   private static final int WHILE_LENGTH    = "while".length();
   private static final int FOR_LENGTH      = "for".length();

   /**
    * Expanded text of the current page. The localfunction offsets and the fallback search in
    * callFunction index into this exact string, so it changes only together with clearing those
    * offsets.
    */
   private        String     source = null;

   /**
    * Static, so values stored through the global prefix outlive page changes and are shared by
    * every engine instance; nothing in this class clears it.
    */
   private static final Hashtable globals = new Hashtable(1024);
   /**
    * Static, and replaced by every preprocess call. Every engine, and every timer that fires
    * later, works against the scope of the page processed last, because execute and the timer
    * tasks read this field when they run.
    */
   private static       Hashtable rootScope;

   /**
    * Cleared at the start and end of preprocess. Text emitted by timers between two preprocess
    * calls collects here until the next call clears it.
    */
   private StringBuffer         output             = new StringBuffer();
   public  Navigator          page;
   /**
    * A timer's id is its position in this vector. Cleared slots hold null instead of being removed
    * (unless they are the last slot), so the ids of later timers keep pointing at their own task.
    */
   private Vector               timers             = new Vector();
   /**
    * Whole declarations from function statements, keyed by name. They are not cleared between
    * pages, so a later declaration with the same name replaces an earlier one.
    */
   private Hashtable            functions          = new Hashtable(512);
   private Hashtable            localFunctionOffsets = new Hashtable(512);

   /**
    * Static, and only ever set to true in this class; a script error on any engine sets it.
    */
   public static boolean hadError = false;

   /**
    * Expands the preprocessor directives of a page and runs the resulting script.
    * Text outside of '#' pairs becomes _i() output calls, #=expr# becomes a _d() call,
    * #+name# is replaced by the named file and ## stands for a single '#'.
    * // comments inside script parts are dropped.
    *
    * @param scriptSource UTF-8 text to be pre-processed
    * @return The output written by the script
    */
   public final byte[] preprocess(byte[] scriptSource) {

      final ByteArrayOutputStream expanded = new ByteArrayOutputStream();

      // ----- Read and expand any include definitions
      try {

         // An unknown include name or unbalanced '#' marks throw RuntimeException, which is not
         // caught here and reaches the caller.
         expandIncludes(scriptSource, expanded);
         // the current page's functions stay until the new page's includes are found
         localFunctionOffsets.clear();
         // Decoded only after every include has been written in, so all included files must be
         // UTF-8 text.
         source = new String(expanded.toByteArray(), "UTF-8");
         expanded.reset();

      } catch (OutOfMemoryError outofmem) {
         outofmem.printStackTrace();
         return null;
      } catch (IOException ioe) {
         ioe.printStackTrace();
         // An I/O failure comes before the clear above, so source and the previous page's local
         // function offsets stay as they were.
         return null;
      }

      // ----- Run the expanded script, collecting its output
      rootScope = new Hashtable(1024);
      // The root scope was just replaced, so the previous page's variables are gone while globals
      // and declared functions remain.
      output.setLength(0);
      // execute reports and swallows script errors, so a page with errors still returns the output
      // written so far.
      execute(source);

      byte[] preprocessed;

      try {
         preprocessed = output.toString().getBytes("UTF-8");
      } catch (UnsupportedEncodingException uee) {
         // Only reached if the platform lacks UTF-8, in which case the default charset is used.
         preprocessed = output.toString().getBytes();
      }

      output.setLength(0);

      return preprocessed;
   }

   /*
    * Expands the '#' directives of the file content into the buffer,
    * including other files recursively. The end of the content is found
    * by running over the end of the array.
    */
   private void expandIncludes(byte[] fileContent, final ByteArrayOutputStream expanded) throws IOException {
      int  currentIndex = 0, mark = 0, currentLength;
      byte currentByte;
      byte quote     = 0;

      // If this script starts with non script data, then embed it
      boolean embedMode = true;

      // Set while scanning for the '#' closing a directive
      boolean inDirective = false;

      // The loop has no bounds check. Reading past the last byte throws
      // ArrayIndexOutOfBoundsException, and the catch below treats that as end of input. This also
      // applies to the lookahead at currentIndex + 1 and to the scans for a closing '#'.
      currentLength = fileContent.length;

      try {

         do {

            // A '#' is acted on before the quote state is looked at, so a '#' inside a script part
            // ends the part even within a quoted string. Quotes only guard the detection of //.
            if (fileContent[currentIndex] == '#') {

               // Single hash
               if ((currentIndex >= currentLength - 1) || (fileContent[currentIndex + 1] != '#')) {

                  if (embedMode) {

                     // Flush the embedded text collected so far
                     if (currentIndex != mark) {
                        // Embedded text becomes _i(text_); and execute takes the text up to the
                        // first "_);" after it, so page text must not contain "_);".
                        expanded.write(inlineOpen);
                        expanded.write(fileContent, mark, currentIndex - mark);
                        expanded.write(inlineClose);
                     }

                     // A lone '#' as the very last byte makes this lookahead run past the array
                     // and end the scan.
                     switch (fileContent[currentIndex + 1])
                     {
                        // Process include file
                        case '+':
                        {
                           // Put a marker at the start of the include file name
                           int markerIndex;
                           // Skips the '#' and the '+'. E.g. "#+menu.js#" at index 0 gives
                           // markerIndex 2, and the name ends at the '#' at index 9.
                           markerIndex = currentIndex = currentIndex + 2;
                           // Running off the end while this is set is reported by the catch below
                           // as mismatched hashes.
                           inDirective = true;

                           while (fileContent[currentIndex] != '#')
                           ++currentIndex;
                           inDirective = false;

                           // The name is decoded with the platform charset, unlike the page text.
                           String include = new String(fileContent, markerIndex, currentIndex-markerIndex);
                           byte[] includeContent;
                           if ((includeContent = Navigator.resourceStore.load(include)) != null) {
                              // The included file is expanded straight into the same buffer,
                              // starting in embed mode of its own, so its script parts must be
                              // closed within that file.
                              expandIncludes(includeContent, expanded);
                              mark = currentIndex + 1;
                           } else {
                              throw new RuntimeException("Error: Include file " + include + " not found");
                           }
                        } break;

                        // Write an expression into the document
                        case '=':
                        {
                           int markerIndex;
                           markerIndex = currentIndex = currentIndex + 2;
                           inDirective = true;

                           while (fileContent[currentIndex] != '#')
                           ++currentIndex;
                           inDirective = false;

                           // E.g. "#=a+1#" becomes _d(a+1);, so the expression is evaluated as a
                           // call argument and its value is written out.
                           expanded.write(docWriteOpen);
                           expanded.write(fileContent, markerIndex, currentIndex-markerIndex);
                           expanded.write(statementEnd);
                           mark = currentIndex + 1;
                        } break;

                        // Start of a script part
                        default:
                        {
                           // The '#' opening a script part is not copied; the part's text is
                           // copied when its closing '#' is reached.
                           mark = currentIndex + 1;
                           embedMode = false;
                        } break;
                     }

                  } else {

                     // End of a script part
                     embedMode = true;
                     // Script text goes out without wrapping, with any // comments already cut out
                     // by the branch below.
                     expanded.write(fileContent, mark, currentIndex - mark);
                     mark = currentIndex + 1;
                  }

               // Double hash, keep a single '#'
               } else {

                  // A doubled ## keeps one '#'. The text before the pair is flushed and mark is
                  // left on the second '#', which then leads the next flushed run. E.g. "a##b" is
                  // written as _i(a_); and later as _i(#b_);.
                  if (embedMode) {
                     expanded.write(inlineOpen);
                  }
                  expanded.write(fileContent, mark, currentIndex - mark);
                  if (embedMode) {
                     expanded.write(inlineClose);
                  }
                  mark = ++currentIndex;
               }

            } else if (!embedMode) {

               // Quote and comment tracking happens only inside script parts; embedded text is
               // passed through byte for byte.
               switch (currentByte = fileContent[currentIndex]) {

                  case '"':
                  case '\'': {

                     // Are we in the middle of a quoted string or not
                     if (quote == 0) {
                        // quote holds the opening quote byte. The other quote kind inside it does
                        // not close it, and backslash-escaped quotes are not recognised.
                        quote = currentByte;
                     } else if (currentByte == quote) {
                        quote = 0;
                     }

                  } break;

                  case '/': {

                     // Drop single line comments
                     if ((quote == 0) && (fileContent[currentIndex + 1] == '/')) {
                        // The comment is cut up to the CR or LF but not including it, so the line
                        // break itself is kept.
                        expanded.write(fileContent, mark, currentIndex - mark);
                        // A comment on the last line with no line break runs off the array while
                        // still in a script part, which is reported as mismatched hashes.
                        while ((currentByte = fileContent[currentIndex]) != 13 && currentByte != 10)
                        ++currentIndex;
                        mark = currentIndex;
                     }

                  } break;

               }

            }

            currentIndex++;

         } while (true);

      } catch (ArrayIndexOutOfBoundsException end) {

         // Ran over the end of the array without closing the current block ?
         if (mark < currentIndex) {
            // Trailing embedded text is wrapped only if it holds something other than spaces,
            // tabs, CR and LF, so a file ending in a line break adds no empty output call.
            if (hasNonBlank(fileContent, mark, currentIndex)) {
               expanded.write(inlineOpen);
               expanded.write(fileContent, mark, currentIndex-mark);
               expanded.write(inlineClose);
            }
         }

         // Reached when a directive name or expression is left open, or when a script part has no
         // closing '#'.
         if (inDirective || !embedMode) {
            throw new RuntimeException("Error: mismatched hash symbols in input file");
         }
      }
   }

   /**
    * Used to check if there is any point generating an inline
    * Simply returns true if there is anything other than
    * linefeeds, spaces, tabs and return carriages in the buffer
    * @param fileContent The container to examine
    * @param start Start index
    * @param end  End index
    * @return True if at least one non whitespace character
    * is in the container. False if otherwise.
    */

   private static boolean hasNonBlank(byte[] fileContent, int start, int end) {

      // Reads fileContent[start] before testing the range, so callers must pass start < end.
      do {
         switch (fileContent[start]) {
            case  10:
            case  32:
            case  13:
            case   9: break;
            default: return true;
         }
      } while (++start < end);

      // Buffer was clean
      return false;
   }

   /* Natives for inline and document.write */

   final byte[] inlineOpen = "_i(".getBytes();
   final byte[] inlineClose = "_);".getBytes();
   final byte[] statementEnd = ");".getBytes();
   final byte[] docWriteOpen = "_d(".getBytes();

   /**
    * Replaces every occurrence of a substring with one character, e.g. \" in a\"b gives a"b.
    * Returns the argument itself when there is no occurrence.
    */
   private static final String replaceChars(String stringToReplace, String charsToReplace, char newValue)
   {
      StringBuffer buffer = new StringBuffer();
      int charsToReplaceLength = charsToReplace.length();
      int newStringStart = 0;
      int nextIndex = 0;

      while ((nextIndex = stringToReplace.indexOf(charsToReplace, newStringStart)) != -1)
      {
         buffer.append(stringToReplace.substring(newStringStart, nextIndex));
         buffer.append(newValue);
         newStringStart = nextIndex + charsToReplaceLength;
      }

      // Nothing found, just return
      if (newStringStart == 0) {
         return stringToReplace;
      }
      // Last part of string
      else
      {
         buffer.append(stringToReplace.substring(newStringStart,stringToReplace.length()));
         return buffer.toString();
      }
   }

   /*
    * Takes a component in string format and finds it's component within
       the currently loaded page
    *
    * Dots are used in ui function calls to point to a component
    *
    * Example:
    *
    * ui.body.p.onClick() -> This calls the function onClick() in the component p inside
    * the body tag
    */
   private static final Element resolveComponent(String accessString)
   {
      // A string without a dot, such as "ui", maps to the current page's root component. Each
      // further dot-separated name is looked up as a child of the one before, e.g. ui.body.p is
      // root, then child body, then its child p. A missing component at any level throws.
      int lastDot = accessString.lastIndexOf('.');

      if (lastDot == -1) {

         // Any ui access throws while no page is loaded.
         if (Navigator.currentPage == null) {
            throw new RuntimeException("page is null, maybe accessing a dom function too early ?");
         } else {
            return Navigator.currentPage.rootComponent;
         }

      }

      String componentName = accessString.substring(lastDot + 1);
      String parentAccessString = accessString.substring(0, lastDot);

      if (resolveComponent(parentAccessString) == null) {

         System.err.println("\nComponent  " + parentAccessString + " is null."  );
         throw new RuntimeException(parentAccessString + " not found");

      }

      Element subComponent = resolveComponent(parentAccessString).findChild(componentName);

      if (subComponent == null) {

         System.err.println("\nComponent  " + accessString + " is null."  );
         throw new RuntimeException(accessString + " not found");

      }

      return subComponent;

   }

   // Cancels and forgets all timers
   public final void cancelTimers() {

      // Slots of cleared timers hold null and are skipped. Emptying the vector restarts timer ids
      // at 0.
      int size = timers.size();
      TimerTask currentTimer;

      for (int i = 0; i < size; ++i) {

         if ((currentTimer = (TimerTask)timers.elementAt(i)) != null) {
            currentTimer.cancel();
         }

      }

      timers.removeAllElements();

   }

   /**
    * Evaluate a piece of javascript source
    * @param scriptSource JS code to evaluate
    * @return The resulting scope, or the value of a return statement
    */
   public final Object execute(String scriptSource) {
      // Runs in the root scope, so top level declarations persist for later calls and for timers.
      return execute(scriptSource, rootScope);
   }

   /*
    * Javascript interpreter
    */
   @SuppressWarnings("unchecked")
   private final Object execute(final String scriptSource, Hashtable scope) {

      // Interprets the text statement by statement: each pass looks at the trimmed start of the
      // remaining text, handles one construct and cuts it off. A result that is not a Hashtable
      // means a return was reached, and it is passed up through enclosing blocks. A finished
      // script yields its scope, so a returned value that is itself a Hashtable cannot be told
      // apart from a scope.
      String  currentStatement = null;
      int     nextPosition     =  0;
      // Counts the characters consumed so far, without the trimmed whitespace. It therefore never
      // passes the chunk's real position in source and serves as a lower bound for the
      // localfunction search.
      int     currentOffset    =  0;
      String  currentChunk     =  scriptSource.trim();

      Hashtable pristineScope = null;
      Object    blockResult;

      // Only generate a new scope if we have to
      Hashtable currentScope = (scope == rootScope) ?
                                    rootScope :
                                    createScope(scope);
      // Only the root scope is used in place. Any other scope is copied together with the root
      // scope's entries, so assignments in this run never reach the caller's table; the caller
      // merges back what it needs.
      try {

         while (currentChunk.length() > 0) {

            /* ----------------------------------------------
             *    Inline scripts
             */

            if (currentChunk.startsWith("_i(")) {

               // Without a closing marker, the rest of the chunk is taken as text.
               nextPosition = currentChunk.indexOf("_);");
                              // _i(  <----->   _);
               if (nextPosition > 0) {
                  emit(currentChunk.substring(currentChunk.indexOf('(')+1,
                       nextPosition));
                  nextPosition += "_);".length();
               } else {
                  emit(currentChunk.substring(currentChunk.indexOf('(') + 1));
                  nextPosition = currentChunk.length();
               }

            /* ----------------------------------------------
             *    Function declarations
             */

            } else if (currentChunk.startsWith("function ")) {

               // Declarations are stored when execution reaches them; callFunction also finds ones
               // not yet reached by searching source.
               nextPosition = findClosing(0, currentChunk, '{', '}') + 1;

               // The name is the untrimmed text between "function " and the first '(', so the '('
               // must follow it directly.
               String functionName = currentChunk.substring(FUNCTION_LENGTH + 1,firstIndexOfChar(currentChunk, '(', 0));

               // Note we have to take the complete function here
               functions.put(functionName, currentChunk.substring(0, nextPosition));

            /* ----------------------------------------------
             *    Simple if/else/return/while/for handling
             */

            } else if (startsWithWord(currentChunk, "if")) {

               nextPosition   = findClosing(0, currentChunk, '{', '}') + 1;
               int bodyStart  = firstIndexOfChar(currentChunk, '{', 0);

               // The condition is the text between "if" and the first '{' outside quotes, e.g. "if
               // (a==1) {" gives "(a==1)".
               if (evalCondition(currentChunk.substring(IF_LENGTH,bodyStart).trim(), currentScope))
               {
                  // The block runs in a copy. Afterwards only names that already existed here take
                  // the block's values, so variables declared inside the block are dropped.
                  pristineScope  = createScope(currentScope);
                  // A return in the block ends this script too
                  if (!((blockResult = execute(extractBody(bodyStart, currentChunk),pristineScope)) instanceof Hashtable)) {
                     return blockResult;
                  }
                  // mergeScope writes into currentScope and returns it, so the root scope keeps
                  // its identity.
                  currentScope = mergeScope(currentScope,(Hashtable)blockResult);

                  // else and else if blocks after a taken if are skipped without evaluating their
                  // conditions.
                  nextPosition = skipElseBlocks(currentChunk, nextPosition);
               }

            /* ----------------------------------------------
             *    Single line comments
             */

            } else if (currentChunk.startsWith("//")) {

               // The comment ends at the next LF. If an _i( marker comes earlier, the comment ends
               // there instead, so embedded text on the same line still runs.
               nextPosition = currentChunk.indexOf('\n',0);

               // We don't want to miss inline preprocessor declarations
               int inlineTagStart = currentChunk.indexOf("_i(");
               if ((inlineTagStart < nextPosition) && (inlineTagStart > -1)) {
                  nextPosition = inlineTagStart;
               }

            /* ----------------------------------------------
             *    Local function declarations
             */

            } else if (currentChunk.startsWith("localfunction ")) {

               // Unlike function, only the start offset is kept when the declaration lies in
               // source; callFunction reads the body from there.
               nextPosition = findClosing(0, currentChunk, '{', '}') + 1;

               String functionName = currentChunk.substring(LOCALFUNCTION_LENGTH + 1,firstIndexOfChar(currentChunk, '(', 0));

               // Remember where the function starts in the source; a script that is
               // not part of it (evalurl) keeps the declaration itself
               int offset = source.indexOf(currentChunk, currentOffset);
               // E.g. for source "  a=1;  localfunction f(){}" the leading blanks were trimmed
               // away, currentOffset is 4 after a=1;, and the search from 4 finds the declaration
               // at 8.
               if (offset == -1) {
                  functions.put(functionName, currentChunk.substring(0, nextPosition));
               } else {
                  localFunctionOffsets.put(functionName, new Integer(offset));
               }

            /* ----------------------------------------------
             *    Can appear if the previous if statement was false
             */

            } else if (startsWithWord(currentChunk, "else")) {


               // ifPoint is the first '{' outside quotes; the text before it decides between else
               // and else if.
               final int ifPoint   = firstIndexOfChar(currentChunk, '{', 0);

               // Another if, so skip past it
               final int nextIf = firstIndexOfString(currentChunk.substring(0,ifPoint), "if" ,0);

               // Skip this, its evaluated as 'else if'
               if (nextIf != -1) {
                  // E.g. "else if (b) {" finds if at 5; the next pass starts there and handles it
                  // as an if statement.
                  nextPosition = nextIf;

               // We are in simple 'else' mode
               } else  {
                  pristineScope = createScope(currentScope);
                  if (!((blockResult = execute(extractBody(ifPoint, currentChunk),pristineScope)) instanceof Hashtable)) {
                     return blockResult;
                  }
                  currentScope = mergeScope(currentScope, (Hashtable)blockResult);
                  nextPosition = findClosing(0, currentChunk, '{', '}') + 1;
               }

            /* ----------------------------------------------
             *    While loop
             */

            } else if (startsWithWord(currentChunk, "while")) {

               final int    bodyStart      = firstIndexOfChar(currentChunk, '{', 0);
               final String loopCondition  = currentChunk.substring(WHILE_LENGTH,bodyStart).trim();
               // A snapshot of the names visible before the loop, used afterwards to drop
               // variables that exist only in the loop.
               pristineScope = createScope(currentScope);

               while (evalCondition(loopCondition, currentScope)) {
                  // The body runs against currentScope itself. In the root scope it runs in place;
                  // otherwise execute copies the scope and the copy becomes currentScope, so
                  // variables declared in one pass are seen by the next.
                  if (!((blockResult = execute(extractBody(bodyStart, currentChunk), currentScope)) instanceof Hashtable)) {
                     return blockResult;
                  }
                  currentScope = (Hashtable)blockResult;
               }

               // Jump over the body text
               nextPosition = findClosing(0, currentChunk, '{', '}') + 1;
               // Outside the root scope, only names that existed before the loop survive it, and
               // they keep their final values.
               currentScope = (currentScope == rootScope) ? rootScope : mergeScope(pristineScope,currentScope);

            /* ----------------------------------------------
             * For loop
             */

            } else if (startsWithWord(currentChunk, "for")) {

               final int    bodyStart    = firstIndexOfChar(currentChunk, '{', 0);
               final String forCondition = currentChunk.substring(FOR_LENGTH,bodyStart).trim();
               pristineScope = createScope(currentScope);
               // The first and last characters are taken as the brackets and the rest is split at
               // top level ';'. "(i=0;i<3;i++)" gives i=0, i<3 and i++, and exactly these three
               // parts are used.
               final Vector forStatements = splitTopLevel(forCondition.substring(1,forCondition.length() - 1), ";");

               // Execute the opening forStatement.
               applyAssignment((String) forStatements.firstElement(), currentScope, String.valueOf('='));

               // The initialiser was applied after the snapshot was taken, so outside the root
               // scope a loop variable it declares is dropped after the loop.
               while (evalCondition((String)forStatements.elementAt(1), currentScope)) {
                  if (!((blockResult = execute(extractBody(bodyStart, currentChunk), currentScope)) instanceof Hashtable)) {
                     return blockResult;
                  }
                  currentScope = (Hashtable)blockResult;
                  // The update part is applied after each pass, in the scope the body returned.
                  applyAssignment((String) forStatements.elementAt(2), currentScope, null);
               }

               // Jump over the body text
               nextPosition = findClosing(0, currentChunk, '{', '}') + 1;
               currentScope = (currentScope == rootScope) ? rootScope : mergeScope(pristineScope,currentScope);

            /* ----------------------------------------------
             * Return statement
             */

            } else if (startsWithWord(currentChunk, "return")) {

               String returnExpression;

               // The expression runs from "return" to the first ';' outside quotes, so a return
               // needs its ';'.
               returnExpression = currentChunk.substring(RETURN_LENGTH, firstIndexOfChar(currentChunk, ';', 0)).trim();

               // A bare return yields "", which still ends the script because it is not a
               // Hashtable. A failed evaluation yields null, which ends it too.
               return (returnExpression.length() > 0) ? evalExpression(returnExpression, currentScope)
                                                      : "";

            /* ------------------------------------------------
             *    Evaluate a normal single line statement
             */

            } else {

               // A statement ends at the first ';' outside quotes, or at the end of the chunk.
               int statementLength;

               // Work out the next line, skipping over the closing ';'
               if ((statementLength = firstIndexOfChar(currentChunk, ';', 0)) == -1) {
                  nextPosition = statementLength = currentChunk.length();
               } else {
                  nextPosition = statementLength + 1;
               }

               // Any '=' outside quotes makes the statement an assignment, even one inside
               // brackets.
               currentStatement = currentChunk.substring(0,statementLength);

               // Assignment, ++ or --
               if      (firstIndexOfChar(currentStatement, '=', 0) != -1)
               {
                  // Standard assignment
                  applyAssignment(currentStatement, currentScope, String.valueOf('='));

               } else if (firstIndexOfString(currentStatement, "++", 0) != -1)
               {
                  // Increment statement
                  applyAssignment(currentStatement, currentScope, "++");

               } else if (firstIndexOfString(currentStatement, "--", 0) != -1)
               {
                  // Decrement statement
                  applyAssignment(currentStatement, currentScope, "--");
               }
               else
               {
                  // Empty declarations
                  if (currentStatement.startsWith("var ")) {

                     // var x; stores "" under x, since a Hashtable cannot hold null.
                     currentStatement = currentStatement.substring(4).trim();

                     // Can't declare multiple blank statements
                     final int multipleVar = currentStatement.indexOf(',');
                     // The checked Exception thrown here reaches the catch below like any other
                     // statement error.
                     if (multipleVar >= 0) {
                        System.err.println("\nA var block can only have one variable (i.e. 'var b;' but not 'var b,c;')\n");
                        throw new Exception("\nA var block can only have one variable (i.e. 'var b;' but not 'var b,c;')\n");
                     }

                     // Empty declaration
                     currentScope.put(currentStatement, "");

                  // Direct function call
                  } else {
                     // Anything else is a call, and its result is discarded.
                     callBuiltin(currentStatement, currentScope);
                  }

               }

            }

            // Cleared after each statement, so a non-null value in the catch means a plain
            // statement failed.
            currentStatement = null;

            currentChunk    = currentChunk.substring(nextPosition).trim();
            currentOffset  += nextPosition;

         }

         return currentScope;

      } catch (Exception e) {

         if (currentStatement != null) {
            System.out.println("Javascript Error in Line: " + currentStatement);
         } else {
            if (nextPosition > 0) {
               System.out.println("Javascript Error in Block: ");
               System.out.println(currentChunk.substring(nextPosition).trim());
            } else {
               System.out.println("Javascript Error Somewhere:" );
               System.out.println(currentChunk);
            }

            System.out.println("--------");
         }

         e.printStackTrace();
         hadError = true;

         // The script goes on after the failed statement
         if (currentStatement != null) {
            // Only a failed plain statement resumes; the text after it runs on, and each
            // resumption nests one more execute call. A failure inside a block, declaration or
            // comment abandons the rest of this text and returns the scope as it stands.
            return execute(currentChunk.substring(nextPosition), currentScope);
         }
         return currentScope;

      }

   }

   /**
    * Merge a previously created scope with the variables as
    * referenced by the JS being executed within it
    *
    * @param scope The scope to be merged
    * @param executedScope The scope being executed
    * @return The scope now with the previously merged items
    */
   private final static Hashtable mergeScope(Hashtable scope, Hashtable executedScope)
   {
      // Copies back only names that already exist in scope, taking their values from executedScope
      // and writing into scope itself, which is returned. Every such name must also exist in
      // executedScope, because Hashtable.put rejects null. A null scope gives null.
      if (scope != null) {
         Enumeration scopeIds  = scope.keys();
         Object      currentId = null;

         while (scopeIds.hasMoreElements()) {
            currentId = scopeIds.nextElement();
            scope.put(currentId, executedScope.get(currentId));
         }

         return scope;
      } else {
         return null;
      }

   }

   /**
    * Moves past every block whose text before its '{' starts with else, so a whole else if / else
    * chain after a taken if is skipped. E.g. from " else if (b) {x} else {y} z=1;" it stops before
    * z=1;.
    */
   private final static int skipElseBlocks(final String scriptSource, int currentPosition)
   {
      int braceIndex;

      do {
         if ((braceIndex = firstIndexOfChar(scriptSource, '{', currentPosition)) != -1) {
            if (scriptSource.substring(currentPosition, braceIndex).trim().startsWith("else")) {
               currentPosition += findClosing(0, scriptSource.substring(currentPosition),'{','}') + 1;
            } else {
               break;
            }
         } else {
            break;
         }
      } while (true);

      return currentPosition;
   }

   /**
    * Creates a variable scope by merging the root scope with the
    * scope passed in as parameter
    *
    * @param scope Scope to be merged into a new scope
    * @return The merged scope
    */

   private static Hashtable createScope(Hashtable scope) {

      // Root entries go in first, so same-named entries of the given scope win; a parameter x
      // hides a page variable x. A null scope gives an empty table without the root entries.
      if (scope != null) {

         Hashtable currentScope = new Hashtable(512);

         if (rootScope != null) {
            copyEntries(rootScope, currentScope);
         }

         copyEntries(scope, currentScope);
         return currentScope;

      } else  {
         return new Hashtable(512);
      }

   }

   /**
    * Copy entries from one Hashtable to another
    * @param source Source to be copied from
    * @param destination Destination to be copied into
    */

   @SuppressWarnings("unchecked")
   private static final void copyEntries(Hashtable source, Hashtable destination) {

      final Enumeration keys = source.keys();
      Object currentId;

      while (keys.hasMoreElements()) {
         currentId = keys.nextElement();
         destination.put(currentId,source.get(currentId));
      }

   }

   /**
    * Handles the more complex assignment statements
    * @param currentStatement Statement in text form <B> var a[0]=2+1 </B>
    * @param currentScope     Current scope
    * @param operation        "=", "++", "--" or null to detect it from the statement
    */

   @SuppressWarnings("unchecked")
   private final void applyAssignment(String currentStatement, Hashtable currentScope, String operation) {

      // Special var statement
      if (currentStatement.startsWith("var ")) {

         // Can't declare multiple statements or nested statements
         int commaIndex = currentStatement.indexOf(',');
         // A comma after the '=' is allowed, e.g. var a=f(1,2). var a,b and var a,b=1 are refused.
         int equalsIndex = currentStatement.indexOf('=');

         if ((commaIndex >= 0) && ((equalsIndex == -1) || (equalsIndex > commaIndex))) {
            System.err.println("\nA var block can only have one variable (i.e. 'var b;' but not 'var b,c;')\n");
            throw new RuntimeException("\nA var block can only have one variable (i.e. 'var b;' but not 'var b,c;')\n");
         }

         // From here on, declaring and assigning are the same, so var on an existing name just
         // assigns it.
         currentStatement = currentStatement.substring(4);

      }

      // With no operation given, as for a loop's update part, the first of '=', "++" and "--"
      // found in the text decides.
      if (operation == null) {
         if (currentStatement.indexOf('=') != -1) {
            operation = String.valueOf('=');
         } else if (currentStatement.indexOf("++") != -1) {
            operation = "++";
         } else if (currentStatement.indexOf("--") != -1) {
            operation = "--";
         }
      }

      // Modify the current statement to the form a=a-1, a=a+1
      // Makes things easier later
      if (!operation.equals(String.valueOf('='))) {

         // ++ and -- are rewritten as plain assignments, e.g. count++ becomes count=count+1. The
         // operand is the text before the operator, so the operator must follow the name.
         String operand = currentStatement.substring(0,firstIndexOfString(currentStatement, operation ,0)).trim();

         currentStatement = operand  +  '='  +  operand;

         if (operation.equals("++")) {
            currentStatement += "+1";
         } else if (operation.equals("--")) {
            currentStatement +=  "-1";
         }

      }

      assignStatement(currentStatement, currentScope);

   }

   /**
    * The base for assignments
    * @param currentStatement Statement in text form <B> var a[0]=2+1 </B>
    * @param currentScope     Current scope
    */

   @SuppressWarnings("unchecked")
   private final void assignStatement(String currentStatement, Hashtable currentScope) {

      int    equalPosition    = firstIndexOfChar(currentStatement, '=' ,0);
      String objectIdentifier = currentStatement.substring(0,equalPosition).trim();
      Hashtable storage          = currentScope;

      // Any name starting with global goes to the shared globals table with its first six
      // characters cut off, the same cut evalValue makes, so global.count is stored under
      // ".count".
      if (objectIdentifier.startsWith("global")) {
         objectIdentifier = objectIdentifier.substring(6);
         storage = globals;
      }
      else if (objectIdentifier.startsWith("ui."))
      {
         // E.g. ui.body.p.text=... sets attribute text on component ui.body.p; the value is cast
         // to String.
         int lastDot = objectIdentifier.lastIndexOf('.');
         Element component = resolveComponent(objectIdentifier.substring(0,lastDot));
         component.setAttribute(objectIdentifier.substring(lastDot + 1), (String)evalExpression(currentStatement.substring(equalPosition + 1),currentScope));
         return;
      }

      storeValue(currentStatement, objectIdentifier, equalPosition, storage, currentScope);
   }

   @SuppressWarnings("unchecked")
   private final void storeValue(String currentStatement, String objectIdentifier, int equalPosition, Hashtable storage, Hashtable currentScope)
   {
      // Special array statement: Array(...) on the right-hand side, not a name containing Array
      int arrayCall = firstIndexOfString(currentStatement, "Array" , equalPosition);
      // The search starts at the '=' and skips quoted text. E.g. a=new Array(3) qualifies;
      // a=myArray(3) does not.
      if (arrayCall != -1 && !isNameChar(currentStatement.charAt(arrayCall - 1))
            && currentStatement.substring(arrayCall + 5).trim().startsWith("(")) {

         storage.put(objectIdentifier, buildArray(currentStatement, currentScope));
         return;
      }

      // Array statement
      int arrayDelimit = firstIndexOfChar(objectIdentifier, '[', 0);

      // Array assignment
      if (arrayDelimit != -1) {

         Object value = null;

         // Evaluated in the current scope first, and retried against the target table only when
         // that gives null.
         if ((value = evalExpression(currentStatement.substring(equalPosition + 1),currentScope))  == null) {
            value = evalExpression(currentStatement.substring(equalPosition + 1),storage);
         }

         String arrayName  = objectIdentifier.substring(0, arrayDelimit);
         String arrayIndexString = objectIdentifier.substring(arrayDelimit + 1, objectIdentifier.length() - 1);

         String validIndex;

         // The index is looked up the other way round: target table first, then the current scope.
         if ((validIndex =  (String)evalExpression(arrayIndexString, storage)) == null) {
            validIndex = (String)evalExpression(arrayIndexString, currentScope);
         }

         // The index must evaluate to a decimal int.
         final int arrayIndex = Integer.parseInt(validIndex);

         // The array must already exist in the target table.
         Vector array = (Vector)storage.get(arrayName);

         // An existing index is replaced in place; past the end the value is appended instead,
         // e.g. with 2 elements a[5]=x makes x element 2.
         if (array.size() > arrayIndex) {
            array.removeElementAt(arrayIndex);
         }

         if (array.size() > arrayIndex) {
            array.insertElementAt(value , arrayIndex);
         } else {
            array.addElement(value);
         }

         storage.put(arrayName, array);

      // Normal assignment
      } else {

         Object value = null;

         if ((value = evalExpression(currentStatement.substring(equalPosition + 1),currentScope))  == null) {
            value = evalExpression(currentStatement.substring(equalPosition + 1),storage);
         }

         // If both evaluations give null, Hashtable.put throws NullPointerException and execute
         // reports the statement as failed.
         storage.put(objectIdentifier, value);

      }
   }

   /**
    *  Builds an array from any statement containing 'Array'
    *
    * @param scope Scope to be used for resolving the right hand expression
    * @return A Vector containing all the elements taken from the parameter list for the statement containing Array
    * @see Vector
    */

   @SuppressWarnings("unchecked")
   private final Vector buildArray(String arrayAssigmentStatement, Hashtable scope) {

      // The arguments are taken from the first '(' outside quotes in the whole statement.
      Vector arrayValues = evalArguments(arrayAssigmentStatement, scope);

      Vector array = null;

      // Array containing N empty elements
      if (arrayValues.size() == 1) {
         // A single whole-number argument n gives n elements holding the text "null", e.g.
         // Array(3). Any other single value gives a one-element array. A negative n makes the
         // Vector constructor throw IllegalArgumentException.
         try {

            array = new Vector(Integer.parseInt((String)arrayValues.firstElement()));
            // capacity() is the n just passed to the constructor.
            int arraySize = array.capacity();

            for (int index=0;index < arraySize;++index) {
               array.addElement("null");
            }

         } catch (NumberFormatException nfe) {
            // Array containing one element
            array = new Vector();
            array.addElement(arrayValues.firstElement());
         }
      }
      // Array assigned on declaration
      else
      {
         // Array() gives an empty Vector; Array(a,b) gives the evaluated values in order.
         array = arrayValues;
      }

      return array;
   }

   /*
    * Boolean evaluations for if, while and for loops
    */
   private final boolean evalCondition(String currentCondition, Hashtable currentScope) {

      // Splits at the first top level occurrence, outside quotes and brackets, of ||, then &&,
      // then a comparison. Trying || first makes && bind tighter: a||b&&c is a || (b && c).
      int splitPoint;

      // Strip brackets
      currentCondition = currentCondition.trim();
      // Only a leading '(' is checked; the last character is dropped with it as its pair.
      if (currentCondition.startsWith("(")) {
         currentCondition = currentCondition.substring(1, currentCondition.length() - 1);
      }

      // if ( currentCondition = true || currentCondition = false || ...
      if ((splitPoint = firstIndexOfToken(currentCondition, "||")) != -1)
      {
         // Any true value warrants a true
         return (evalCondition(currentCondition.substring(0, splitPoint), currentScope) ||
                 evalCondition(currentCondition.substring(splitPoint + 2), currentScope)) ? true : false;

      }
      if ((splitPoint = firstIndexOfToken(currentCondition, "&&")) != -1)
      {
         // Both sides must be true
         return (evalCondition(currentCondition.substring(0, splitPoint), currentScope) &&
                 evalCondition(currentCondition.substring(splitPoint + 2), currentScope)) ? true : false;

      }
      // currentCondition = true == true
      if ((splitPoint = firstIndexOfToken(currentCondition, "==")) != -1)
      {
          // Equality compares the evaluated values with equals. Numbers are held as decimal text,
          // so "1" and "01" differ. A null left side makes both == and != false.
          Object leftValue;
          return ((leftValue =  evalExpression(currentCondition.substring(0, splitPoint), currentScope))  != null) &&
                  leftValue.equals(evalExpression(currentCondition.substring(splitPoint + 2), currentScope));
      }
      // currentCondition = true != true
      else if ((splitPoint = firstIndexOfToken(currentCondition, "!=")) != -1)
      {
          Object leftValue;
          return ((leftValue =  evalExpression((currentCondition.substring(0,splitPoint)), currentScope)) != null) &&
                !(leftValue.equals(evalExpression(currentCondition.substring(splitPoint + 2), currentScope)));
      }
      // currentCondition >= 1
      else if ((splitPoint = firstIndexOfToken(currentCondition, ">=")) != -1)
      {
          // ">=" is tried before ">", "<=" before "<" and "!=" before "!", so a longer operator is
          // never split at its first character. Sides that are not numbers count as 0 via
          // evalLong.
          return (evalLong(currentCondition.substring(0, splitPoint), currentScope) >=
                  evalLong(currentCondition.substring(splitPoint + 2), currentScope)) ? true : false;
      }
      // currentCondition > 1
      else if ((splitPoint = firstIndexOfToken(currentCondition, String.valueOf('>'))) != -1)
      {
          return (evalLong(currentCondition.substring(0, splitPoint), currentScope) >
                  evalLong(currentCondition.substring(splitPoint + 1), currentScope)) ? true : false;
      }
      // currentCondition <= 1
      else if ((splitPoint = firstIndexOfToken(currentCondition, "<=")) != -1)
      {
          return (evalLong(currentCondition.substring(0, splitPoint), currentScope) <=
                  evalLong(currentCondition.substring(splitPoint + 2), currentScope)) ? true : false;
      }
      // currentCondition < 1
      else if ((splitPoint = firstIndexOfToken(currentCondition, String.valueOf('<'))) != -1)
      {
          return (evalLong(currentCondition.substring(0, splitPoint), currentScope) <
                  evalLong(currentCondition.substring(splitPoint + 1), currentScope)) ? true : false;
      }
      // Bang !
      else if (firstIndexOfToken(currentCondition, "!") != -1)
      {
          // Reached for a top level '!' that is not part of !=. The first character of the trimmed
          // text is dropped as the '!', so the '!' must lead the condition.
          return (!evalCondition(currentCondition.trim().substring(1), currentScope)) ? true : false;
      } else {

          // Plain value, converted to a boolean
          return Component.parseBoolean(evalExpression(currentCondition,currentScope).toString());

      }

   }

   /*
    * Function call prototypes
    */

   /**
    * Test for a function that is defined but perhaps not yet known about at parse time
    *
    * @param name Name of function
    */
   public final boolean isFunctionDefined(String name) {
      // Covers only declarations already stored by a function statement. localfunction ones, and
      // functions not yet reached in source, are not found, though callFunction can still call
      // them.
      return functions.containsKey(name);
   }

   /**
    * Call a user defined function
    *
    * @param functionName Name of function
    * @param arguments Vector of arguments passed to the function
    * @return The function return value
    */

   @SuppressWarnings("unchecked")
   protected final Object callFunction(String functionName, Vector arguments)
   {
      int declarationStart;
      String functionDeclaration;
      // Lookup order: stored function text, then a recorded localfunction offset, then a search of
      // source for "function name(".
      String storedDeclaration = (String)functions.get(functionName);

      if (storedDeclaration == null) {
         if (localFunctionOffsets.containsKey(functionName)) {
            declarationStart = ((Integer)localFunctionOffsets.get(functionName)).intValue();
            // The declaration text runs to the end of source; only its first brace block is used
            // as the body.
            functionDeclaration = source.substring(declarationStart).trim();
         } else if ((declarationStart = firstIndexOfString(source, "function " + functionName + "(" ,0)) != -1) {
            // The search skips quoted text and also matches inside "localfunction name(", so a
            // localfunction not yet reached is found this way.
            functionDeclaration = source.substring(declarationStart);
         }
         else
         {
            throw new RuntimeException("Userdefined function " + functionName + " not declared, mistyped, or built-in function misstyped");
         }
      } else {
         functionDeclaration = storedDeclaration;
      }

      final int startPoint = firstIndexOfChar(functionDeclaration, '{', 0);

      // Split declaration into string arguments
      final String declarationHeader = functionDeclaration.substring(FUNCTION_LENGTH,startPoint).trim();
      // The header is cut at 8, the length of "function". For localfunction f(a,b) this leaves
      // "ction f(a,b)", which is enough because only the text between the brackets is used. An
      // empty () gives no parameters.
      Vector declarationArguments = splitTopLevel(declarationHeader.substring(
              firstIndexOfChar(declarationHeader,'(',0) + 1,
              firstIndexOfString(declarationHeader,")",0)),
              ",");

      // The call scope holds only the parameters. execute adds the root scope's entries to a copy
      // of it, so a function sees page variables but its assignments to them are not written back.
      // The caller's local variables are not visible inside the function.
      Hashtable newScope = new Hashtable(512);

      int size = declarationArguments.size();

      // parameters without an argument stay unset
      for (int argumentNumber = 0;argumentNumber < size && argumentNumber < arguments.size();++argumentNumber) {
         // Arguments beyond the declared parameters are ignored.
         newScope.put(declarationArguments.elementAt(argumentNumber), arguments.elementAt(argumentNumber));
      }

      // A function without a return yields its scope table here rather than a value.
      return execute(extractBody(startPoint, functionDeclaration),newScope);
   }

   /**
    * Splits an expression into its constiuent parts.  The function takes a
    * Statement as a parameter and creates a list of sub expressions seperated by
    * the splitter parameter, ignoring splitters inside brackets
    *
    * @param subject String to be processed
    * @param splitter Token on which to split the string
    *
    * @return Constituent parts as as a <B>Vector</B> containing a list
    *          of individual <b>String</b> expressions
    * @see Vector
    */

   @SuppressWarnings("unchecked")
   private static final Vector splitTopLevel(String subject, String splitter) {

      // Example: splitting "f(a,b),c" on ',' finds the comma at 3 inside brackets, goes on from 4
      // and splits at 6, giving f(a,b) and c. The splitter must be one character long, because the
      // next part starts one past it. An empty subject gives no parts; "a," gives a and an empty
      // string.
      Vector expressions = new Vector();

      if (subject.length() > 0) {

         int delimitPos, memberBase = 0, searchOffset = 0;

         while ((delimitPos = firstIndexOfString(subject,splitter,memberBase+searchOffset)) != -1) {

            if (!isInsideBrackets(subject.substring(memberBase),delimitPos-memberBase)) {

               expressions.addElement(subject.substring(memberBase, delimitPos).trim());
               memberBase = delimitPos + 1;
               searchOffset = 0;

            } else {
               // Continue searching after the bracketed splitter
               searchOffset = delimitPos - memberBase + 1;
            }

         }

         // Last statement
         expressions.addElement(subject.substring(memberBase).trim());
      }

      return expressions;

   }

   /*
    * Tells whether the located position lies inside a pair of round or
    * square brackets of the statement
    */

   private static final boolean isInsideBrackets(String statement, int locatedPosition) {

      // Checks every '(' and '[' before the position against its matching close, searched for in
      // the whole statement. An unmatched bracket gets -1 from findClosing and so never counts as
      // enclosing.
      int openPosition = -1;
      String subStatement = statement.substring(0, locatedPosition);

      char[] brackets = {'(',')','[',']'};
      int arraySize = brackets.length;

      for (int bracketType = 0;bracketType < arraySize;bracketType += 2) {

         openPosition = -1;

         while ((openPosition = firstIndexOfChar(subStatement,brackets[bracketType],openPosition+1)) != -1) {

            int closePosition = findClosing(openPosition, statement, brackets[bracketType], brackets[bracketType+1]);

            if (openPosition < locatedPosition) {

               if (locatedPosition < closePosition) {
                  return true;
               }

            }

         }

      }

      return false;

   }

   /**
    * Used by functions to get a <B>Vector</B> of parameters passed into them
    * @param fileContent Expression to examine
    * @param scope Scope of expression
    *
    * @return Constituent parts value as as a <B>Vector</B> containing a list
    *          of individual <b>Expression</b> values
    **/

   @SuppressWarnings("unchecked")
   private Vector evalArguments(String fileContent, Hashtable scope)
   {
      Vector arguments = new Vector();

      // The argument text lies between the first '(' outside quotes and its match. findClosing
      // scans from 0, so the text before that '(' must not contain ')'.
      final String statementArguments = fileContent.substring(firstIndexOfChar(fileContent,'(',0) + 1, findClosing(0, fileContent, '(', ')'));

      Vector splitArguments = splitTopLevel(statementArguments, ",");

      for (int currentArgument = 0;currentArgument < splitArguments.size();++currentArgument)
      {
         // Arguments are evaluated in order; one that fails becomes null in the list.
         arguments.addElement(evalExpression((String)splitArguments.elementAt(currentArgument),scope));
      }
      return arguments;
   }

   /**
    * Extract the body from a flow control statement
    *
    * @param bodyStart Start index of the body
    * @param subject String to be processed, contains the entire open control block
    *
    */

   private static final String extractBody(int bodyStart, String subject)
   {
      // Returns the text strictly between the '{' at bodyStart and its matching '}'.
      return subject.substring(bodyStart + 1, findClosing(bodyStart, subject,'{','}'));
   }

   /**
    * Finds the corresponding bracketing after the predefined text start point.
    * It is used in conditional parsing where a block is contained within its own
    * opening and closing brackets
    *
    * @param currentPosition The point at which to being searching for closing brackets
    * @param fileContent Content containing a conditional block with opening and closing brackets
    * @param openBracket The opening bracket
    * @param closeBracket The closing bracket
    * @return The index of the closing bracket
    */

   private static int findClosing(int currentPosition, String fileContent, char openBracket, char closeBracket)
   {
      return findClosingBrace(currentPosition, fileContent, openBracket, closeBracket);
   }

   /**
    * Returns the index of the bracket that closes the first opening bracket at or after
    * currentPosition, skipping quoted text. A closing bracket met before any opening one is
    * returned at once. If no opening bracket is found, or it is never closed, the result is -1.
    */
   private static final int findClosingBrace(int currentPosition, String fileContent, char openBracket, char closeBracket)
   {
      int searchPosition, length, bracketedLevel ,nextCharacter;
      char nextCharacterContents;

      boolean inSingleString, inDoubleString;
      int nextOpenBracket, nextCloseBracket, nextDoubleQuote, nextSingleQuote, nextBackslash;

      length       = fileContent.length();
      // Level -1 means no bracket has been opened yet. The first opening bracket makes it 0, and
      // the close that brings it back below 0 is the match. E.g. in "f(a(b))" with ( and ) the
      // level goes 0, 1, 0, -1 and index 6 is returned.
      bracketedLevel       = -1;
      inDoubleString     =  false;
      inSingleString     =  false;
      // Each next* position is searched again only after the scan has moved past it, so every
      // indexOf runs once per occurrence.
      nextOpenBracket = nextCloseBracket = nextDoubleQuote = nextSingleQuote = -1;
      // -2 keeps the backslash test below true on the first pass, even at position 0, where
      // searchPosition - 1 is -1.
      nextBackslash = -2;
      searchPosition = currentPosition;

      do {
         nextCharacter = length;
         nextCharacterContents = ' ';

         if ((nextOpenBracket < searchPosition) &&
             (nextOpenBracket = fileContent.indexOf(openBracket, searchPosition)) < 0)
         {
            if (bracketedLevel < 0)
            {
               return -1;
            }
         }
         if ((nextCloseBracket < searchPosition) &&
             (nextCloseBracket = fileContent.indexOf(closeBracket, searchPosition)) < 0)
         {
            if (bracketedLevel >= 0)
            {
               return -1;
            }
         }
         if ((nextDoubleQuote < searchPosition) &&
             (nextDoubleQuote = fileContent.indexOf('\"',searchPosition)) < 0)
         {
            nextDoubleQuote = length;
         }
         if ((nextSingleQuote < searchPosition) &&
             (nextSingleQuote = fileContent.indexOf('\'',searchPosition)) < 0)
         {
            nextSingleQuote = length;
         }

         // The brackets are classed as '{' and '}' whatever characters were asked for
         if ((nextOpenBracket >=0) && (nextOpenBracket < nextCharacter))
         {
            nextCharacter = nextOpenBracket;
            nextCharacterContents = '{';
         }
         if ((nextCloseBracket >= 0) && (nextCloseBracket < nextCharacter))
         {
            nextCharacter = nextCloseBracket;
            nextCharacterContents = '}';
         }
         if ((nextDoubleQuote >= 0) && (nextDoubleQuote < nextCharacter))
         {
            nextCharacter = nextDoubleQuote;
            nextCharacterContents = '\"';
         }
         if ((nextSingleQuote >= 0) && (nextSingleQuote < nextCharacter))
         {
            nextCharacter = nextSingleQuote;
            nextCharacterContents = '\'';
         }

         searchPosition = nextCharacter;

         // A quote counts as escaped only when the character right before it is a backslash.
         if ((nextBackslash < searchPosition - 1) &&
             (nextBackslash = fileContent.indexOf('\\',searchPosition-1)) < 0)
         {
            nextBackslash = length;
         }

         switch (nextCharacterContents)
         {
            // Ignore everything between the single quotes
            case '\'':
            {
               if ((!inDoubleString) && (nextBackslash != searchPosition - 1))
               {
                  inSingleString = !inSingleString;
               }
            } break;

            // Ignore everything between the double quotes
            case '\"':
            {
               if ((!inSingleString) && (nextBackslash != searchPosition - 1))
               {
                  inDoubleString = !inDoubleString;
               }
            } break;

            case   '{':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  ++bracketedLevel;
               }
            } break;

            case   '}':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  --bracketedLevel;
               }
               if (bracketedLevel < 0)
               {
                  return searchPosition;
               }
            } break;

         }

         ++searchPosition;

      } while (searchPosition < length);

      return -1;
   }

   /**
    * Evaluates a parameter that was passed to a function
    * this function is called recursively to resolve the eventual
    * simple types as the parameters are discovered
    * @param accessString Expression to examine
    * @param currentScope Scope of expression
    *
    * @return The canon of the parameter
    */

   @SuppressWarnings("unchecked")
   private final Object evalValue(String accessString, Hashtable currentScope) {

      int currentPosition;

      // The checks run in a fixed order: ui access, stringparser, .length, .indexof, indexing,
      // global, calls, string literals, then numbers and names. stringparser has to come before
      // .length, because stringparser.length(s) contains ".length".
      if (accessString.startsWith("ui."))
      {
         int lastDot = accessString.lastIndexOf('.');

         // Any ui access containing getfocuseditemname returns the focused item name of the whole
         // page.
         if (accessString.indexOf("getfocuseditemname") != -1)
         {
            return Navigator.currentPage.rootComponent.getFocusedItemName();
         }
         // ui.<name>.<function>(...)
         else if (accessString.endsWith(")"))
         {
            return callBuiltin(accessString, currentScope);
         }
         else
         {
            Element component = resolveComponent(accessString.substring(0,lastDot));
            // E.g. ui.body.p.text reads attribute text of component ui.body.p.
            return component.getAttribute(accessString.substring(lastDot + 1));
         }
      }

      // stringparser.length(...) and stringparser.indexof(...) are calls
      if (accessString.startsWith("stringparser"))
      {
         return callBuiltin(accessString, currentScope);
      }

      // .length anywhere outside quotes applies to the text before it. A Vector or Hashtable gives
      // its size and a String its length; anything else, including an unknown name, gives "0".
      if ((currentPosition = firstIndexOfString(accessString, ".length", 0)) != -1)
      {
         Object base;

         if ((base = evalValue(accessString.substring(0, currentPosition), currentScope)) instanceof Vector) {
            return Integer.toString(((Vector)base).size());
         }
         else if (base instanceof Hashtable)
         {
            return Integer.toString(((Hashtable)base).size());
         }
         else if (base instanceof java.lang.Object[])
         {
            return Integer.toString(((String [])base).length);
         }
         else if (base instanceof String)
         {
            return Integer.toString(((String)base).length());
         }
         else {
            return Integer.toString(0);
         }
      }
      else if ((currentPosition = firstIndexOfString(accessString, ".indexof", 0)) != -1)
      {
         Object base;

         if ((base = evalValue(accessString.substring(0, currentPosition), currentScope)) instanceof String)
         {
             String subject = (String)base;
             int beginMarker, endMarker;

             // indexOf gives -1 when no '(' follows, which makes beginMarker 0. The argument ends
             // at the first ')' and is read with evalValue, so it cannot hold operators.
             if ((beginMarker = accessString.indexOf('(',currentPosition) + 1) > 1) {
                endMarker = accessString.indexOf(')',beginMarker);
                return Integer.toString(subject.indexOf((String)evalValue(accessString.substring(beginMarker,endMarker).trim(), currentScope)));
             }
         }

         // A base that is not a String, or a missing '(', gives "-1".
         return Integer.toString(-1);
      }
      else if ((currentPosition = lastTopLevelIndex(accessString, '[')) != -1)
      {
         // The last top level '[' splits off the final index, so a[1][2] takes element 2 of a[1].
         return evalIndexed(accessString, currentScope, currentPosition);
      }
      else if (accessString.startsWith("global"))
      {
         Object value;

         // No global when expected, pass down a minus 1
         if ((value = globals.get(accessString.substring(6))) == null) {
            // A missing global reads as "-1". The key is the name without its first six
            // characters, as in assignStatement.
            value = "-1";
         }

         return value;
      }

      else if (firstIndexOfChar(accessString, '(', 0) != -1) {
         // A '(' outside quotes makes this a call. Quoted literals come next; inside them only an
         // escaped matching quote is unescaped, and other backslash sequences stay as written.
         return callBuiltin(accessString, currentScope);
      }
      else if (accessString.charAt(0) == '\"')
      {
         // Replace the escapes if there are any
         return Fonts.convert(replaceChars(accessString.substring(1,accessString.length()-1),"\\\"",'\"'));
      }
      else if (accessString.charAt(0) == '\'')
      {
         // Replace the escapes if there are any
         return Fonts.convert(replaceChars(accessString.substring(1,accessString.length()-1),"\\\'",'\''));
      }
      else {
         // Numbers are kept as the text they were written in. true and false, in any case, become
         // "1" and "0". Anything else is a name, and an unknown one gives null.
         try {
            Long.parseLong(accessString);
            return accessString;
         } catch (NumberFormatException nfe) {
            String converted;

            if ((converted = accessString.toLowerCase().trim()).compareTo("true") == 0) {
               return "1";
            } else if (converted.compareTo("false") == 0) {
               return "0";
            } else {
               return currentScope.get(accessString);
            }

         }
      }
   }

   /**
    * Recursively evaluates a string containing an array reference
    * by dereferencing each object within it to its native type
    *
    * @param accessString String containing expression to be evaluated
    * @param currentScope Scope where any variables exist
    * @param arrayStart Position within string
    *
    * @return The object being referenced
    */

   @SuppressWarnings("unchecked")
   private final Object evalIndexed(String accessString, Hashtable currentScope, int arrayStart)
   {
      int    arrayIndex;
      Object container;

      // The index text runs from '[' to the last character, which is taken as the ']'. It must
      // evaluate to a decimal int.
      arrayIndex    = Integer.parseInt((String)evalExpression(accessString.substring(arrayStart + 1,accessString.length() - 1),currentScope));
      container  = evalValue(new String(accessString.substring(0,arrayStart).getBytes()),currentScope);

      // A Vector or Object[] gives the element, a String gives the one-character text at that
      // index, and anything else gives null. An index out of range throws.
      if (container instanceof Vector)
      {
         return ((Vector)container).elementAt(arrayIndex);
      }
      else if (container instanceof java.lang.Object[])
      {
         return ((java.lang.Object [])container)[arrayIndex];
      }
      else if (container instanceof String)
      {
         return ""+((String)container).charAt(arrayIndex);
      }
      else
      {
         return null;
      }

   }

   /*
    * True when the chunk starts with the word itself, not with a longer name
    */
   private static boolean startsWithWord(String chunk, String word) {
      // Letters, digits and '_' count as name characters, so "iffy=1" is not read as an if.
      return chunk.startsWith(word) && (chunk.length() == word.length() || !isNameChar(chunk.charAt(word.length())));
   }

   private static boolean isNameChar(char c) {
      return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_';
   }

   /*
    * The following functions are search routines for tokens inside
    * a string that skip anything inside quotes. Most return the first
    * occurrence at or after the start position, lastTopLevelChar returns
    * the last top level occurrence before a limit.
    */


   private static int firstIndexOfChar(String fileContent, char legend, int startPosition) {

      // Search normally
      return indexOfChar(fileContent, legend, startPosition);

   }

   /**
    * Finds the first point at or after the start position where a substring occurs
    * outside of quotes
    *
    * @param fileContent The string to be searched
    * @param legend The substring to search for
    * @param startPosition  The point at which to start searching the string
    *
    * @return The point at which the substring occurs within the string, or -1
    */
   private static int firstIndexOfString(String fileContent, String legend, int startPosition) {

         // Search normally
         return indexOfString(fileContent, legend, startPosition);

   }

   /**
    * Finds a character within a string, skipping escaped characters and
    * sequences inside quotes
    *
    * @param fileContent The container to be searched
    * @param legend Character to be searched for
    * @param nextCharacter Point at which the search begins
    *
    * @return The index of the specified <B>legend</B> within the string
    * <B>fileContent</B>
    */

   private static final int indexOfChar(String fileContent, char legend, int nextCharacter)
   {

      int                  searchPosition, length;
      char                 nextCharacterContents;
      boolean              inDoubleString, inSingleString;
      int                  nextBackslash, nextDoubleQuote,  nextSingleQuote, nextLegend;

      inDoubleString    = false;
      inSingleString    = false;
      nextCharacterContents = 0;
      length            = fileContent.length();
      nextLegend        = nextDoubleQuote = nextSingleQuote = -1;
      nextBackslash     = -2;
      // Same scheme as findClosingBrace: the nearest of the legend and the two quote kinds is
      // handled next, and the legend is accepted only outside quotes. The quote tests use a strict
      // <, so the legend wins a tie with a quote.
      searchPosition    = nextCharacter;

      do {

         nextCharacter = length;
         nextCharacterContents = ' ';

         // No more occurrences of the legend
         if ((nextLegend < searchPosition) &&
             (nextLegend = fileContent.indexOf(legend, searchPosition)) < 0)
         {
            // No legend is left at or after the scan position.
            return -1;
         }

         if ((nextDoubleQuote < searchPosition) &&
             (nextDoubleQuote = fileContent.indexOf('\"',searchPosition)) < 0)
         {
            nextDoubleQuote = length;
         }

         if ((nextSingleQuote < searchPosition) &&
             (nextSingleQuote = fileContent.indexOf('\'',searchPosition)) < 0)
         {
            nextSingleQuote = length;
         }

         // The legend is marked as '*'
         if ((nextLegend >= 0) && (nextLegend < nextCharacter))
         {
            nextCharacter = nextLegend;
            searchPosition = nextCharacter;
            nextCharacterContents = '*';
         }

         if ((nextDoubleQuote >= 0) && (nextDoubleQuote < nextCharacter))
         {
            nextCharacter = nextDoubleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\"';
         }

         if ((nextSingleQuote >= 0) && (nextSingleQuote < nextCharacter))
         {
            nextCharacter = nextSingleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\'';
         }

         searchPosition = nextCharacter;

         // Locate a backslash if there is one
         if ((nextBackslash < searchPosition - 1) &&
             (nextBackslash = fileContent.indexOf('\\',searchPosition-1)) < 0)
         {
            nextBackslash = length;
         }

         // Test for a legitimate object
         switch (nextCharacterContents)
         {

            // Ignore everything between the single quotes
            case '\'':
            {
               if ((!inDoubleString) && (nextBackslash != searchPosition - 1))
               {
                  inSingleString = !inSingleString;
               }
            } break;

            // Ignore everything between the double quotes
            case '\"':
            {
               if ((!inSingleString) && (nextBackslash != searchPosition - 1))
               {
                  inDoubleString = !inDoubleString;
               }
            } break;

            case '*':
            {
               // Any legend that is not inside a string may be used
               if ((!inDoubleString) && (!inSingleString))
               {
                  // This is the result we want
                  searchPosition = nextCharacter;
                  return searchPosition;
               }
            } break;

         }

         ++searchPosition;

      } while (searchPosition < length);

      return -1;
   }


   /*
    * Finds an operator within a string, skipping any sequences inside
    * quotes, parenthesis or square brackets.
    */

   private static final int indexOfOperator(String fileContent, String operator, int nextCharacter)
   {

      // The operator counts only outside quotes and with both bracket levels at -1, i.e. outside
      // any ( ) or [ ]. E.g. "f(a||b)||c" with || gives 7.
      int                  searchPosition, length;
      char                 nextCharacterContents;
      boolean              inDoubleString, inSingleString;
      int                  nextBackslash, nextDoubleQuote,  nextSingleQuote, nextOperator;
      int                  bracketLevel, square, nextOpenBracket, nextCloseBracket,nextOpenSquareBracket, nextCloseSquareBracket;

      inDoubleString    = inSingleString = false;
      nextCharacterContents = 0;
      length            = fileContent.length();
      // Both levels start at -1. An opening bracket raises a level to 0, and the matching close
      // lowers it back.
      bracketLevel           = square = -1;
      nextOperator      = nextDoubleQuote = nextSingleQuote = nextOpenBracket = nextCloseBracket = nextOpenSquareBracket = nextCloseSquareBracket = -1;
      nextBackslash     = -2;
      searchPosition    = nextCharacter;

      do {

         nextCharacter = length;
         nextCharacterContents = ' ';

         // Make sure that we set the length to be very large if
         // nothing further was found
         // this is so when we search for smallest element after a bracket, we
         // don't take it into consideration
         if ((nextOpenBracket < searchPosition) &&
             (nextOpenBracket = fileContent.indexOf('(',searchPosition)) < 0) {
                   if (bracketLevel < 0) {
                      nextOpenBracket = length;
                   }
         }

         if ((nextCloseBracket < searchPosition) &&
             (nextCloseBracket = fileContent.indexOf(')',searchPosition)) < 0) {
                   if (bracketLevel >= 0) {
                      nextCloseBracket = length;
                   }
         }

         if ((nextOpenSquareBracket < searchPosition) &&
             (nextOpenSquareBracket = fileContent.indexOf('[',searchPosition)) < 0) {
                nextOpenSquareBracket = length;
             }
         if ((nextCloseSquareBracket < searchPosition) &&
             (nextCloseSquareBracket = fileContent.indexOf(']',searchPosition)) < 0) {
                nextCloseSquareBracket = length;
         }


         // We have no more operators
         if ((nextOperator < searchPosition) &&
             (nextOperator = fileContent.indexOf(operator, searchPosition)) < 0)
         {
            return -1;
         }

         if ((nextDoubleQuote < searchPosition) &&
             (nextDoubleQuote = fileContent.indexOf('\"',searchPosition)) < 0)
         {
            nextDoubleQuote = length;
         }

         if ((nextSingleQuote < searchPosition) &&
             (nextSingleQuote = fileContent.indexOf('\'',searchPosition)) < 0)
         {
            nextSingleQuote = length;
         }

         // The operator is marked as '*'
         if ((nextOperator >= 0) && (nextOperator < nextCharacter))
         {
            nextCharacter = nextOperator;
            searchPosition = nextCharacter;
            nextCharacterContents = '*';
         }

         // Any brackets must be before this
         if ((nextOpenBracket >= 0) && (nextOpenBracket < nextCharacter))
         {
            nextCharacter = nextOpenBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = '(';
         }

         // Any brackets must be before this
         if ((nextCloseBracket >= 0) && (nextCloseBracket < nextCharacter))
         {
            nextCharacter = nextCloseBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = ')';
         }

         // Any brackets must be before this
         if ((nextOpenSquareBracket >= 0) && (nextOpenSquareBracket < nextCharacter))
         {
            nextCharacter = nextOpenSquareBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = '[';
         }

         // Any brackets must be before this
         if ((nextCloseSquareBracket >= 0) && (nextCloseSquareBracket < nextCharacter))
         {
            nextCharacter = nextCloseSquareBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = ']';
         }

         if ((nextDoubleQuote >= 0) && (nextDoubleQuote < nextCharacter))
         {
            nextCharacter = nextDoubleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\"';
         }

         if ((nextSingleQuote >= 0) && (nextSingleQuote < nextCharacter))
         {
            nextCharacter = nextSingleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\'';
         }

         searchPosition = nextCharacter;

         // Locate a backslash if there is one
         if ((nextBackslash < searchPosition - 1) &&
             (nextBackslash = fileContent.indexOf('\\',searchPosition-1)) < 0)
         {
            nextBackslash = length;
         }

         // Test for a legitimate object
         switch (nextCharacterContents)
         {

            // Ignore everything between the single quotes
            case '\'': {

               if ((!inDoubleString) && (nextBackslash != searchPosition - 1)) {
                  inSingleString = !inSingleString;
               }

            } break;

            // Ignore everything between the double quotes
            case '\"': {

               if ((!inSingleString) && (nextBackslash != searchPosition - 1))
               {
                  inDoubleString = !inDoubleString;
               }

            } break;

            case '(': {

               if ((!inDoubleString) && (!inSingleString))
               {
                  bracketLevel++;
               }

            } break;

            case ')': {

               if ((!inDoubleString) && (!inSingleString))
               {
                  bracketLevel--;
               }

            } break;

            case '[': {

               if ((!inDoubleString) && (!inSingleString))
               {
                  square++;
               }

            } break;

            case ']': {

               if ((!inDoubleString) && (!inSingleString))
               {
                  square--;
               }

            } break;

            // Found the operator
            case '*':
            {
               if ((!inDoubleString) && (!inSingleString) && (bracketLevel < 0) && (square < 0))
               {
                  // This is the result we want
                  searchPosition = nextCharacter;
                  return searchPosition;
               }
            } break;

         }

         ++searchPosition;

      } while (searchPosition < length);

      return -1;
   }


   /**
    * Returns the last position before limit where the legend lies outside quotes and brackets, or
    * -1. nextCharacter starts at limit, so positions at or past it are never looked at.
    */
   private static int lastTopLevelChar(String fileContent, char legend, int limit)
   {

      int                  searchPosition, length, nextCharacter;
      char                 nextCharacterContents;
      boolean              inDoubleString, inSingleString;
      int                  nextBackslash, nextDoubleQuote, nextSingleQuote, nextLegend;
      int                  bracketLevel, square, nextOpenBracket, nextCloseBracket, nextOpenSquareBracket, nextCloseSquareBracket;
      int                  currentHighest = -1;

      inDoubleString    = inSingleString = false;
      nextCharacterContents = 0;
      bracketLevel      = square        = -1;
      nextLegend        = nextDoubleQuote = nextSingleQuote = nextOpenBracket = nextCloseBracket = nextOpenSquareBracket = nextCloseSquareBracket = -1;
      nextBackslash     = -2;
      length            = fileContent.length();
      searchPosition    = 0;

      do {

         nextCharacter = limit;
         nextCharacterContents = ' ';

         // Make sure that we set the length to be very large if
         // nothing further was found
         // this is so when we search for smallest element after a bracket, we
         // don't take it into consideration
         if ((nextOpenBracket < searchPosition) &&
             (nextOpenBracket = fileContent.indexOf('(',searchPosition)) < 0)
         {
            nextOpenBracket = length;
         }

         if ((nextCloseBracket < searchPosition) &&
             (nextCloseBracket = fileContent.indexOf(')',searchPosition)) < 0)
         {
            nextCloseBracket = length;
         }

         if ((nextOpenSquareBracket < searchPosition) &&
             (nextOpenSquareBracket = fileContent.indexOf('[',searchPosition)) < 0)
         {
            nextOpenSquareBracket = length;
         }

         if ((nextCloseSquareBracket < searchPosition) &&
             (nextCloseSquareBracket = fileContent.indexOf(']',searchPosition)) < 0)
         {
            nextCloseSquareBracket = length;
         }

         if ((nextLegend < searchPosition) &&
             (nextLegend = fileContent.indexOf(legend, searchPosition)) < 0)
         {
            // Set to -1 rather than to length, so the >= 0 test below leaves it out.
            nextLegend = -1;
         }

         if ((nextDoubleQuote < searchPosition) &&
             (nextDoubleQuote = fileContent.indexOf('\"',searchPosition)) < 0)
         {
            nextDoubleQuote = length;
         }

         if ((nextSingleQuote < searchPosition) &&
             (nextSingleQuote = fileContent.indexOf('\'',searchPosition)) < 0)
         {
            nextSingleQuote = length;
         }

         // The legend is marked as '*'
         if ((nextLegend >= 0) && (nextLegend < nextCharacter))
         {
            nextCharacter = nextLegend;
            searchPosition = nextCharacter;
            nextCharacterContents = '*';
         }

         // Any brackets must be before this
         if ((nextOpenBracket >= 0) && (nextOpenBracket < nextCharacter))
         {
            nextCharacter = nextOpenBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = '(';
         }

         // Any brackets must be before this
         if ((nextCloseBracket >= 0) && (nextCloseBracket < nextCharacter))
         {
            nextCharacter = nextCloseBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = ')';
         }

         // Any brackets must be before this
         if ((nextOpenSquareBracket >= 0) && (nextOpenSquareBracket < nextCharacter))
         {
            nextCharacter = nextOpenSquareBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = '[';
         }

         // Any brackets must be before this
         if ((nextCloseSquareBracket >= 0) && (nextCloseSquareBracket < nextCharacter))
         {
            nextCharacter = nextCloseSquareBracket;
            searchPosition = nextCharacter;
            nextCharacterContents = ']';
         }


         if ((nextDoubleQuote >= 0) && (nextDoubleQuote < nextCharacter))
         {
            nextCharacter = nextDoubleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\"';
         }

         if ((nextSingleQuote >= 0) && (nextSingleQuote < nextCharacter))
         {
            nextCharacter = nextSingleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\'';
         }

         searchPosition = nextCharacter;

         // Locate a backslash if there is one
         if ((nextBackslash < searchPosition - 1) &&
             (nextBackslash = fileContent.indexOf('\\',searchPosition-1)) < 0)
         {
            nextBackslash = length;
         }

         // Test for a legitimate object
         switch (nextCharacterContents)
         {

            // Ignore everything between the single quotes
            case '\'':
            {
               if ((!inDoubleString) && (nextBackslash != searchPosition - 1))
               {
                  inSingleString = !inSingleString;
               }
            } break;

            // Ignore everything between the double quotes
            case '\"':
            {
               if ((!inSingleString) && (nextBackslash != searchPosition - 1))
               {
                  inDoubleString = !inDoubleString;
               }
            } break;

            case '(':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  bracketLevel++;
               }
            } break;

            case ')':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  bracketLevel--;
               }
            } break;

            case '[':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  square++;
               }
            } break;
            case ']':
            {
               if ((!inDoubleString) && (!inSingleString))
               {
                  square--;
               }
            } break;

            case '*':
            {
               // Any legend that is not inside a string may be used
               if ((!inDoubleString) && (!inSingleString) && (bracketLevel < 0) && (square < 0))
               {
                  // Remember the latest top level occurrence
                  currentHighest = searchPosition;
               }
            } break;

         }

         ++searchPosition;

      } while (searchPosition < limit);

      return currentHighest;
   }


   /**
    * Find a substring within the text specified and return it starting point.
    * Any test instances found inside double or single quoted strings are ignored.
    * The search is done from left to right.
    *
    * @param fileContent    Text to be searched
    * @param legend         Text to search for
    * @param nextCharacter  Point at which the search begins
    *
    * @return The first position at which the string occurs. -1 means that no instances were found
    */

   private static final int indexOfString(String fileContent, String legend, int nextCharacter)
   {
      int length, searchPosition;
      boolean inDoubleString, inSingleString;
      int nextBackslash, nextDoubleQuote, nextSingleQuote, nextLegend;
      char nextCharacterContents;

      // Works like indexOfChar, but for a substring: an occurrence counts when its first character
      // lies outside quotes.
      length = fileContent.length();
      searchPosition = nextCharacter;

      inDoubleString = inSingleString = false;

      nextCharacterContents = 0;
      nextDoubleQuote = nextSingleQuote = nextLegend = -1;
      nextBackslash = -2;

      do {

         nextCharacter = length;
         nextCharacterContents = ' ';

         if ((nextLegend < searchPosition) &&
             (nextLegend = fileContent.indexOf(legend, searchPosition)) < 0)
         {
            return -1;
         }

         if ((nextDoubleQuote < searchPosition) &&
             (nextDoubleQuote = fileContent.indexOf('\"',searchPosition)) < 0)
         {
            nextDoubleQuote = length;
         }

         if ((nextSingleQuote < searchPosition) &&
             (nextSingleQuote = fileContent.indexOf('\'',searchPosition)) < 0)
         {
            nextSingleQuote = length;
         }

         // The legend is marked as '*'
         if ((nextLegend >= 0) && (nextLegend < nextCharacter))
         {
            nextCharacter = nextLegend;
            searchPosition = nextCharacter;
            nextCharacterContents = '*';
         }

         if ((nextDoubleQuote >= 0) && (nextDoubleQuote < nextCharacter))
         {
            nextCharacter = nextDoubleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\"';
         }

         if ((nextSingleQuote >= 0) && (nextSingleQuote < nextCharacter))
         {
            nextCharacter = nextSingleQuote;
            searchPosition = nextCharacter;
            nextCharacterContents = '\'';
         }

         searchPosition = nextCharacter;

         // Locate a backslash if there is one
         if ((nextBackslash < searchPosition - 1) &&
             (nextBackslash = fileContent.indexOf('\\',searchPosition-1)) < 0)
         {
            nextBackslash = length;
         }

         // Test for a legitimate object
         switch (nextCharacterContents)
         {

            // Ignore everything between the single quotes
            case '\'':
            {
               if ((!inDoubleString) && (nextBackslash != searchPosition - 1))
               {
                  inSingleString = !inSingleString;
               }
            } break;

            // Ignore everything between the double quotes
            case '\"':
            {
               if ((!inSingleString) && (nextBackslash != searchPosition - 1))
               {
                  inDoubleString = !inDoubleString;
               }
            } break;

            case '*':
            {
               // Any legend that is not inside a string may be used
               if ((!inDoubleString) && (!inSingleString))
               {
                  // This is the result we want
                  searchPosition = nextCharacter;
                  return searchPosition;
               }
            } break;

         }

         ++searchPosition;

      } while (searchPosition < length);

      return -1;
   }


   // Checks the characters first so that most non numbers are rejected
   // without an exception, returns Long.MIN_VALUE for those
   private static final long parseLiteral(String fileContent) throws NumberFormatException
   {
      // Long.MIN_VALUE doubles as the "not a number" answer, so that value itself is taken as text
      // by the caller. Text made only of digits and signs can still fail in parseLong, e.g. "1-2"
      // or "", and that throws NumberFormatException.
      int currentIndex = 0;
      int textLength;

      textLength = fileContent.length();

      while (currentIndex < textLength) {
         switch (fileContent.charAt(currentIndex)) {

            // Exit we found a character that isn't a number
            default: {
               return Long.MIN_VALUE;
            }

            case '-':
            case '+':
            case '9':
            case '8':
            case '7':
            case '6':
            case '5':
            case '4':
            case '3':
            case '2':
            case '1':
            case '0': {
            }

         }

         ++currentIndex;
      }

      return Long.parseLong(fileContent);
   }

   /**
    * Evaluates an expression within a statement. For example in the statement
    * var a=2*4+1, it examines 2*4+1
    *
    * @param fileContent Expression to examine
    * @param currentScope Scope of expression
    *
    * @return The canon of the expression
    */

   private final Object evalExpression(final String fileContent, Hashtable currentScope){

      String    leftHandSide;
      int       operatorLocation;

      leftHandSide = fileContent.trim();

      // Expressions starting with this text get a trailing space
      if (leftHandSide.startsWith("=1) {")) {
         leftHandSide = leftHandSide + " ";
      }

      // Strip wrapping brackets
      final int expressionLength = leftHandSide.length();
      // Wrapping brackets are stripped only when the first '(' is matched by the last character:
      // "(1+2)" becomes 1+2, while "(1)+(2)" stays as it is.
      if ((leftHandSide.charAt(0) == '(') && (leftHandSide.charAt(expressionLength - 1) == ')') &&
          (findClosing(0, leftHandSide, '(',')') == expressionLength - 1)) {

         // Strip the brackets
         leftHandSide = leftHandSide.substring(1, expressionLength-1);
      }

      // Operators are split at their last top level occurrence, which groups left to right: 10-3-2
      // is (10-3)-2 = 5 and 8/4/2 is (8/4)/2 = 1. * and / are split only when hasSum finds no top
      // level + or -, so 1+2*3 splits at '+' and gives 1+(2*3) = 7.
      try {

         // Multiplication and division
         // ===========================

         if (!hasSum(leftHandSide) && (operatorLocation = lastTopLevelIndex(leftHandSide, '*')) > Math.max(lastTopLevelIndex(leftHandSide, '/'), lastTopLevelIndex(leftHandSide, '%')))
         {
            // '*' is used when it is the rightmost of *, / and %, e.g. 6/3*2 is (6/3)*2 = 4.
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) * (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }
         else if (!hasSum(leftHandSide) && (operatorLocation = lastTopLevelIndex(leftHandSide, '/')) > lastTopLevelIndex(leftHandSide, '%'))
         {
            // '/' is used when it lies right of any '%'. A '%' further right is handled by the
            // modulus branch after + and -, e.g. 6*4%5 is (6*4)%5 = 4.
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) / (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // Addition
         // ========

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '+')) != -1)
         {
            final String leftHandResult, rightHandResult;

            // Both sides are evaluated first. If both results read as whole numbers they are
            // added; otherwise they are joined as text. E.g. 1+2 gives "3", and x+1 with x holding
            // "ab" gives "ab1".
            leftHandResult = (String)evalExpression(leftHandSide.substring(0, operatorLocation),currentScope);
            rightHandResult = (String)evalExpression(leftHandSide.substring(operatorLocation + 1),currentScope);

            try {

               long leftHandOperand , rightHandOperand;

               if (((leftHandOperand = parseLiteral(leftHandResult)) != Long.MIN_VALUE) &&
                   ((rightHandOperand = parseLiteral(rightHandResult)) != Long.MIN_VALUE))
               {

                  // The sum wraps around on overflow, as long arithmetic does.
                  return Long.toString(leftHandOperand + rightHandOperand);

               }

            } catch (NumberFormatException nfe) {
               // Ignore, this is a check if we are doing string or numeric addition
            }

            // String concatenation
            return leftHandResult + rightHandResult;
         }

         // Subtraction
         // ===========

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '-')) != -1)
         {
            // A '-' with nothing before it is a sign: -5 evaluates 5 and negates it.
            String leftOperand = leftHandSide.substring(0,operatorLocation);

            // Negative number
            if (leftOperand.length() == 0)
            {
               return Long.toString(-evalLong(leftHandSide.substring(operatorLocation + 1),currentScope));
            }
            else
            {
               return Long.toString(evalLong(leftOperand,currentScope) - evalLong(leftHandSide.substring(operatorLocation + 1),currentScope));
            }
         }

         // Modulus
         // =======

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '%')) != -1)
         {
            // Modulus is reached only when no + or - is at top level and the '%' lies right of any
            // * and /.
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) % (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // Bitwise AND
         // ===========

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '&')) != -1)
         {
            // The bitwise operators are tried only after all arithmetic ones, so a+b&c splits at
            // '+' and becomes a+(b&c).
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) & (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // Bitwise OR
         // ==========

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '|')) != -1)
         {
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) | (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // Bitwise XOR
         // ===========

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '^')) != -1)
         {
            return Long.toString((evalLong(leftHandSide.substring(0, operatorLocation),currentScope)) ^ (evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // Bitwise complement
         // ==================

         else if ((operatorLocation = lastTopLevelIndex(leftHandSide, '~')) == 0)
         {
            // Complement applies only when the last top level '~' is the first character.
            return Long.toString(~(evalLong(leftHandSide.substring(operatorLocation + 1),currentScope)));
         }

         // With no operator at top level, the text is a single value: a call, string, number or
         // name.
         return evalValue(leftHandSide, currentScope);

      } catch (Exception e) {
         e.printStackTrace();
         // Any failure, such as division by zero or an index out of range, is printed and gives
         // null.
         return null;
      }

   }

   /*
    * True when the expression has a top level '+', or a '-' that is not a sign:
    * these bind looser than '*' and '/', so the expression is split there first
    */
   private static boolean hasSum(String expression) {
      // E.g. in 2*-3 the text before the '-' is "2*", so the '-' is a sign and 2*(-3) = -6 is
      // computed. In 4-2*3 the text before it is "4", so the split is at '-' and gives 4-(2*3) =
      // -2.
      final int minus = lastTopLevelIndex(expression, '-');
      final String beforeMinus = (minus > 0) ? expression.substring(0, minus).trim() : "";
      return (lastTopLevelIndex(expression, '+') != -1) ||
             ((beforeMinus.length() > 0) && ("*/%".indexOf(beforeMinus.charAt(beforeMinus.length() - 1)) == -1));
   }

   /**
    * Evaluates a <I>Numeric</I> expression, reporting invalid expressions
    * and returning 0 for them
    *
    * @param fileContent Expression to examine
    * @param currentScope Scope of expression
    *
    * @return The canon of the expression
    */

   private final long evalLong(String fileContent, Hashtable currentScope)
   {
      try {
         // Anything that does not evaluate to a decimal long, including null or an empty operand,
         // is reported and counts as 0.
         return Long.parseLong(evalExpression(fileContent,currentScope).toString());
      } catch (Exception e) {
         System.out.println("Invalid Numeric Expression: " + fileContent);
         return 0;
      }
   }

   /**
    * Finds the position of the last occurrence of a character within a string
    * that occurs at the top level of that string
    *
    * @param fileContent String containing the expression
    * @param legend Character we are requesting the index of
    *
    * @return The index of the last occurence of the character we are searching for.  In the
    *         case that there is no occurence or the character is inside a sub expression
    *         -1 is returned
    */

   private static final int lastTopLevelIndex(String fileContent, char legend) {
      return lastIndexOfChar(fileContent, legend);
   }

   /**
    * Helper returning the last top level position of a character
    * @param subject String to be processed
    * @param legend Item to be searched for
    * @return The last position the character occurs in the string
    */

   private static final int lastIndexOfChar(String subject, char legend)
   {

      // Search up to the end of the string
      return lastTopLevelChar(subject, legend, subject.length());

   }

   /**
    * Helper returning the first top level position of an operator
    * @param fileContent String to be processed
    * @param legend Item to be searched for
    * @return The position the operator occurs in the string
    */

   private static int firstIndexOfToken(String fileContent, String legend) {
      return indexOfToken(fileContent, legend);
   }

   /**
    * Finds the first occurrence of an operator outside of quotes and brackets
    *
    * @param fileContent String to be processed
    * @param legend Item to be searched for
    * @return The position the operator occurs in the string, or -1
    */

   private static final int indexOfToken(String fileContent, String legend)
   {
      return indexOfOperator(fileContent, legend, 0);
   }


   /**
    * Calls a function of one of the built in objects (stringparser, document,
    * window, navigator, skdll, connector, dialog, contentserver, ui and
    * transient), or otherwise a user defined function
    **/

   @SuppressWarnings("unchecked")
   private Object callBuiltin(final String currentExpression, Hashtable currentScope)
   {
      // functionName is the text before the first '(' outside quotes, and baseFunction is what
      // follows its first dot, e.g. "window.settimeout" and "settimeout". Names are matched
      // case-sensitively against the lower-case names below.
      final String          functionName = currentExpression.substring(0,firstIndexOfString(currentExpression, "(",0)).trim();
      final String          baseFunction = functionName.substring(functionName.indexOf('.') + 1);
      // All arguments are evaluated before dispatch, so code passed to eval, settimeout or
      // setinterval has to be a string expression, e.g. window.settimeout("tick()", 500).
      final Vector          arguments       = evalArguments(currentExpression,currentScope);

      // Built In or provided test rig functions
      // =======================================

      if (functionName.startsWith("_d")) {

         // _d is what #=expr# expands to. A null argument is written as the text "null" by
         // StringBuffer.append.
         emit((String)arguments.firstElement());

         // String Parser Functions
         // =======================

      }
      else if (functionName.startsWith("stringparser"))
      {
         if (baseFunction.equals("eval")) {

            // Runs in the caller's scope. In the root scope its changes stay; elsewhere execute
            // works on a copy whose result is dropped. The call yields null.
            execute((String)arguments.firstElement(), currentScope);

         } else if (baseFunction.equals("substring")) {

            if (arguments.size() > 2) {
               // substring takes a start and a length, not an end. A length past the end is cut
               // short, e.g. ("hello","3","9") gives "lo".
               return substringOf((String)arguments.firstElement(),
                                  (String)arguments.elementAt(1),
                                  (String)arguments.elementAt(2));
            } else  {
               return substringOf((String)arguments.firstElement(),
                                  (String)arguments.elementAt(1),
                                  null);
            }

         } else if (baseFunction.equals("match")) {

            // Gives "-1" for no match, and otherwise the count from matchParts.
            return String.valueOf(matchPattern((String)arguments.firstElement(),(String)arguments.elementAt(1)));

         } else if (baseFunction.equals("indexof")) {

            return Integer.toString(((String)arguments.firstElement()).indexOf((String)arguments.elementAt(1)));

         } else if (baseFunction.equals("length")) {

            return Integer.toString(((String)arguments.firstElement()).length());

         } else if (baseFunction.equals("evalurl")) {

            // Runs in the caller's scope, like eval, and yields the script's result or scope, or
            // null if the script could not be loaded.
            return evaluateResource((String)arguments.firstElement(),currentScope);

         }

         // Document Functions
         // ==================

      }
      else if (functionName.startsWith("document"))
      {
         // Write text to the browser output
         if (baseFunction.equals("write"))
         {
            emit((String)arguments.firstElement());

         }
         // Cache a URL for later use
         else if (baseFunction.equals("cache"))
         {
            Navigator.resourceStore.cache((String)arguments.firstElement(), this);
         }
         else if (baseFunction.equals("log"))
         {
            log((String)arguments.firstElement());
         }
         // Set the fullscreen mode of the browser
         else if (baseFunction.equals("togglefullscreen"))
         {
            if (Component.parseBoolean((String)arguments.firstElement())) {
               Main.frame.setFullscreen(true);
            } else {
               Main.frame.setFullscreen(false);
            }
         }

         // Window Functions
         // ================

      }
      else if (functionName.startsWith("window"))
      {
         if (baseFunction.equals("settimeout"))
         {
            // The returned id is the timer's index in timers, as text. The delay must be a decimal
            // long.
            return String.valueOf(setTimeout((String)arguments.firstElement(), Long.parseLong((String)arguments.elementAt(1))));
         }
         else if (baseFunction.equals("setinterval"))
         {
            return String.valueOf(setInterval((String)arguments.firstElement(), Long.parseLong((String)arguments.elementAt(1))));
         }
         else if (baseFunction.equals("clearinterval") || baseFunction.equals("cleartimeout"))
         {
            clearTimer(Integer.parseInt((String)arguments.firstElement()));
         }

         // Navigator Functions
         // ===================

      }
      else if (functionName.startsWith("navigator"))
      {
         page.dispatch(new Request("navigator", baseFunction, toArray(arguments)));

         // Dynamic Link Library Functions
         // ==============================

      }
      else if (functionName.startsWith("skdll"))
      {
         Request request;
         int dotLocation;
         // skdll calls need two names after the prefix: skdll.lib.fn(...) sends a request with
         // "lib" and "fn". Without the second dot, substring throws.
         dotLocation = baseFunction.indexOf('.');

         page.dispatch(request = new Request(baseFunction.substring(0,dotLocation), baseFunction.substring(dotLocation + 1), toArray(arguments)));

         return request.result;
      }
      else if (functionName.startsWith("connector"))
      {
         Request request;
         ConnectorHub.handle((request = new Request("connector", baseFunction, toArray(arguments))), page);
         return request.result;

      }
      else if (functionName.startsWith("dialog"))
      {
         return DialogHandler.show(baseFunction, toArray(arguments), page);

      }
      else if (functionName.startsWith("contentserver"))
      {
         page.dispatch(new Request("contentserver", baseFunction, toArray(arguments)));

         // UI Functions
         // ============

      }
      else if (functionName.startsWith("ui") && functionName.lastIndexOf('.') > -1)
      {
         // E.g. ui.body.p.show(...) resolves ui.body.p and sends "show" to it.
         int lastDot = functionName.lastIndexOf('.');

         Element         component      = resolveComponent(functionName.substring(0,lastDot));
         Request request = new Request("ui", functionName.substring(lastDot + 1), toArray(arguments));
         component.invoke(request);
         return request.result;

         // Transient JVM Functions
         // =======================

      }
      else if (functionName.startsWith("transient"))
      {
         // The word after the second dot is the method, e.g. transient.jvm.gettime() gives
         // "gettime". With one dot, as in transient.gettime(), the whole base name is used,
         // because indexOf gives -1.
         final String methodName = baseFunction.substring(baseFunction.indexOf('.') + 1);

         if (methodName.equals("download")) {
            downloadData((String)arguments.firstElement(),
                         (String)arguments.elementAt(1),
                         (String)arguments.elementAt(2));
         }
         else if (methodName.equals("getsystemproperty"))
         {
            return System.getProperty((String)arguments.firstElement());
         }
         else if (methodName.equals("append"))
         {
            // The content comes first and the file name second.
            appendToFile((String)arguments.firstElement(),
                         (String)arguments.elementAt(1));
         }
         else if (methodName.equals("gettime"))
         {
            return Long.toString(System.currentTimeMillis());
         }
         // Get the URL that the application requested before the current one
         else if (methodName.equals("getpreviousurl"))
         {
            return page.peekPreviousUrl();
         }

      }
      else
      {
         // Userdefined functions
         return callFunction(functionName, arguments);
      }

      // A recognised prefix with an unknown function name ends here and yields null. Prefixes are
      // matched with startsWith, so a user function whose name begins with one of them, such as
      // documentReady, never reaches callFunction.
      return null;

   }

   /**
    * Loads and runs a file immediately
    *
    * @param fileName File to be loaded
    */
   public final Object evaluateFile(String fileName)
   {
      return evaluateResource(fileName, rootScope);
   }

   /**
    * Reads a javascript from a URI or URL and evaluates it
    *
    * @param fileName File to be loaded
    */

   private Object evaluateResource(String fileName, Hashtable scope)
   {
      byte[] scriptBytes = null;

      try {
         // A load failure and a null result both give null below, with no error reported.
         scriptBytes = Navigator.resourceStore.load(fileName);
      }
      catch (Exception ioe) {
         // Ignore this, the routine on the caller level will take care of an unavailable script
      }

      // Execute the script
      if (scriptBytes != null) {
         String script = null;
         try {
            script = new String(scriptBytes, "UTF-8");
         } catch (UnsupportedEncodingException uee) {
            script = new String(scriptBytes);
            uee.printStackTrace();
         }
         return execute(script, scope);
      }

      return null;
   }

   /**
    * Converts a Vector to an ordered basic Java Object list
    *
    * @param objectList A list of objects
    */

   private static Object [] toArray(Vector objectList)
   {
      Object [] array = new Object[objectList.size()];
      objectList.copyInto(array);
      return array;
   }

   /**
    * Appends a string onto the end of a local file, or writes into a
    * new one if the file doesn't yet exist
    *
    * @param content Content to be appended
    * @param filename Name of local file
    */

   private static void appendToFile(String content,String filename)
   {
      StringBuffer currentContent;

      try {
         // A missing or unreadable file starts from empty. Both the old content and the new bytes
         // go through the platform charset, not UTF-8.
         currentContent = new StringBuffer(new String(Navigator.resourceStore.load(filename)));
      } catch (Exception ioe) {
         currentContent = new StringBuffer("");
      }

      currentContent.append(content);
      Navigator.resourceStore.store(FileStore.toKey(FileStore.toPath(filename)),currentContent.toString().getBytes());

   }

   /**
    * Loads the data from the specified resource and passes it on to the
    * content server for storing
    *
    * @param source Data resource
    * @param mimeType Argument of the storedata request
    * @param destination Set as the page's event callback
    */

   private final void downloadData(String source, String mimeType, String destination)
   {
      Request loadRequest;

      // The callback is set before the request goes out. The storedata request carrying the MIME
      // type follows the load.
      page.eventCallback = destination;
      (loadRequest = new Request("skapploader", "loaddata", new Object[] {source, "get", null, null, null})).followUp =
            new Request("contentserver", "storedata", new String[] {mimeType});
      page.dispatch(loadRequest);

   }


   /**
    * Used to add text to the embedded browser output
    * @param htmlText Text to send to the browser
    */
   private final void emit(String htmlText)
   {
      output.append(htmlText);
   }

   /**
    * Used for development debugging
    * @param text Text to send to debugger output
    */
   private final static void log(String text)
   {
      System.out.println(text);
   }

   private static String substringOf(String subjectString, String beginString, String lengthString)
   {
      // Both numbers must be decimal ints. A length of -1, or none at all, means to the end.
      final int begin = Integer.parseInt(beginString);
      int length = -1;

      if (lengthString != null) {
         length = Integer.parseInt(lengthString);
      }

      if ((length == -1) || (begin+length > subjectString.length()))
      {
         return subjectString.substring(begin);
      } else {
         return subjectString.substring(begin,begin+length);
      }
   }

   /*
    * Wildcard matching for stringparser.match: '*' matches any run of
    * characters, '?' a single character and everything else itself.
    * The wildcard is split into parts which are matched in order.
    */

   private final static int SUB_MATCH    = 0;
   private final static int SINGLE_CHAR = 1;
   private final static int EXACT        = 2;

   /**
    * E.g. "ab*?c" gives exact "ab", '*', '?' and exact "c". An empty pattern gives no parts and so
    * matches only the empty string.
    */
   private final Vector parseWildcard(String wildcard) {

      int mark, markNextStar, markNextQ;
      final Vector currentSubject = new Vector();

      do {

         markNextStar = wildcard.indexOf('*');
         markNextQ   = wildcard.indexOf('?');

         final JClosure next = new JClosure(this);

         boolean noStar = (markNextStar == -1);
         boolean noQ    = (markNextQ == -1);

         // No wildcards left, just add the string
         if (noStar && noQ) {
            if (wildcard.length() > 0) {
               final JClosure base = new JClosure(this);
               base.setType(EXACT);
               base.setText(wildcard);
               currentSubject.addElement(base);
            }

            return currentSubject;
         }

         // Take whichever wildcard comes first
         boolean questionFirst = noStar || (!noQ && (markNextStar > markNextQ));

         if (questionFirst) {
            mark = markNextQ;
            next.setType(SINGLE_CHAR);
         } else {
            mark = markNextStar;
            next.setType(SUB_MATCH);
         }

         if (mark > 0) {
            final JClosure base = new JClosure(this);
            base.setType(EXACT);
            base.setText(wildcard.substring(0,mark));
            currentSubject.addElement(base);
         }

         currentSubject.addElement(next);

         // Stops once the wildcard just taken was the last character, so no empty exact part is
         // added.
         if (mark != wildcard.length() - 1) {
            wildcard = wildcard.substring(mark+1);
         } else {
            break;
         }

      } while (true);

      return currentSubject;
   }

   private final int matchPattern(String subject, String wildcard)
   {
      return matchParts(subject, parseWildcard(wildcard));
   }

   /**
    * Returns -1 for no match. A match gives 0, except when a '*' that is not last is matched; then
    * the result is how many characters that '*' had to skip, e.g. "a*c" on "abbc" gives 2.
    */
   private final static int matchParts(String subject, Vector currentSubject) {

      int partIndex = 0;

      // a '*' may still match an empty rest
      for (; partIndex < currentSubject.size() && (subject.length() > 0
            || ((JClosure)currentSubject.elementAt(partIndex)).getType() == SUB_MATCH); ++partIndex) {

         final JClosure currentPart = (JClosure)currentSubject.elementAt(partIndex);

         if (currentPart.getType() == EXACT) {

            if (subject.startsWith(currentPart.getText())) {

               subject = subject.substring(currentPart.getText().length());

            } else {
               return -1;
            }

         // '?' consumes a single character
         } else if (currentPart.getType() == SINGLE_CHAR) {

            // The loop condition has made sure a character is left.
            subject = subject.substring(1);

         } else if (currentPart.getType() == SUB_MATCH) {

            // A trailing '*' matches whatever is left
            if (partIndex == currentSubject.size() - 1) {
               return 0;
            }

            // Build a new subset of all parts after this one and try
            // it on the subject until a match is found or none is possible

            final Vector remainingParts = new Vector();

            for (int j = partIndex + 1; j < currentSubject.size(); ++j) {
               remainingParts.addElement(currentSubject.elementAt(j));
            }

            // Our failed match count
            int skipped = 0;

            // Tries the rest of the pattern at every start position, shortest skip first, so a '*'
            // matches as few characters as it can.
            do {

               // Match not possible
               if (subject.length() == 0) {
                  // A '*' in the middle needs the rest of the pattern to follow, so an empty
                  // remainder fails.
                  return -1;

               // If the rest matches, return the number of skipped characters
               } else if (matchParts(subject, remainingParts) >= 0) {
                  return skipped;

               // If we didn't match remove the next character
               // and proceed
               } else {
                  skipped++;
                  subject = subject.substring(1);
               }

            } while (true);

         }

      }

      // True here means no unmatched characters, false means unmatched
      boolean allConsumed = (subject.length() == 0);

      // Not all parts used or characters left over
      if ((partIndex != currentSubject.size()) || !allConsumed)
      {
         return -1;

      } else {
         return 0;
      }

   }

   // Timer control functions
   // =======================

   private final int setTimeout(final String timerCode, final long timeOut)
   {
      class DelayedExecutor extends TimerTask {

         public  String  script;
         public  boolean oneShot = false;
         
         @SuppressWarnings("unchecked")
         public final void run() {
            try {
               // rootScope is read when the timer fires, so the code runs in the scope of
               // whichever page is current at that time. A NullPointerException from it is
               // dropped.
               ScriptEngine.executeIn(ScriptEngine.this, script,rootScope);
            } catch (NullPointerException npe) {
            }

            if (oneShot) {
              // A one-shot timer clears its own slot after running. If the slot was cleared
              // already, indexOf gives -1 and clearTimer ignores it.
              ScriptEngine.cancelTimer(ScriptEngine.this, ScriptEngine.getTimers(ScriptEngine.this).indexOf(this));
            }

         }

      };

      final DelayedExecutor timerTask;
      (timerTask = new DelayedExecutor()).script = timerCode;
      timerTask.oneShot = true;
      // The id is the index the task is added at.
      final int timerId = timers.size();
      timers.addElement(timerTask);
      Main.timer.schedule(timerTask, timeOut);
      return timerId;

   }


   private final void clearTimer(final int timerId)
   {
      final TimerTask clearedTimer;
      // Out-of-range ids and slots already cleared are ignored.
      if ((timerId >= 0) && (timerId < timers.size()) && (clearedTimer = (TimerTask)timers.elementAt(timerId)) != null) {
         clearedTimer.cancel();

         // Only do a normal remove if no more on board
         if (timerId == timers.size() - 1) {
            // E.g. with timers 0, 1 and 2, clearing 1 leaves a null slot, and clearing 2 then
            // removes the last slot, so the next timer gets id 2 again.
            timers.removeElementAt(timerId);
         }
         else
         {
            timers.setElementAt(null, timerId);
         }

      }

   }


   private final int setInterval(final String timerCode, final long timeOut)
   {

      class DelayedExecutor extends TimerTask {

         public  String  script;
         public  boolean oneShot = false;
         
         @SuppressWarnings("unchecked")
         public final void run() {
            // Cleared or its page left (MicroEmulator's timer can't cancel a repeating task once it ran)
            if (!ScriptEngine.getTimers(ScriptEngine.this).contains(this)) return;
            try {
               // Runs in the root scope current when it fires, like setTimeout.
               ScriptEngine.executeIn(ScriptEngine.this, script,rootScope);
            } catch (NullPointerException npe) {
            }

            // oneShot is never set for intervals, so they run until cleared or until cancelTimers
            // empties the vector.
            if (oneShot) {
              ScriptEngine.cancelTimer(ScriptEngine.this, ScriptEngine.getTimers(ScriptEngine.this).indexOf(this));
            }

         }

      };

      final DelayedExecutor timerTask;
      (timerTask = new DelayedExecutor()).script = timerCode;
      final int timerId = timers.size();
      timers.addElement(timerTask);
      // The first run comes after one period, then one every period.
      Main.timer.schedule(timerTask, timeOut,timeOut);
      return timerId;
   }

   // Empty methods because we are an event consumer
   public final void onEvent(byte eventType, String url, Object param) {
   }

	/**
	 * The local timer classes reach the engine through these helpers.
	 */
	static Object executeIn(ScriptEngine engine, String code, Hashtable scope) {
		
		return engine.execute(code, scope);
	}

	static Vector getTimers(ScriptEngine engine) {
		
		return engine.timers;
	}

	static void cancelTimer(ScriptEngine engine, int timerID) {
		engine.clearTimer(timerID);
	}

}
