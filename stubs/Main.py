# Stand-in for the local protect engine (Main.py that ServerUtils.localserver runs): it protects
# nothing; it copies -file to -outfile and notes the call in -log, so the local flow can run.
import shutil
import sys

args = sys.argv[1:]
shutil.copyfile(args[args.index("-file") + 1], args[args.index("-outfile") + 1])
if "-log" in args:
    with open(args[args.index("-log") + 1], "a") as log:
        log.write(" ".join(args) + "\n")
