return "Downloaded note.js";
