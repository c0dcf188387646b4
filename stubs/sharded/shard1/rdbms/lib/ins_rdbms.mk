# Stand-in for the relink make file of the sample home: the make action of a patch (opatch runs
# "make -f ins_rdbms.mk <target>" here) appends its call to the home's make_calls.log.
HOME_DIR := $(abspath ../..)

.PHONY: ioracle
ioracle:
	@echo "make -f ins_rdbms.mk $@" >> "$(HOME_DIR)/make_calls.log"
	@echo "Relinking $@ of $(HOME_DIR) (stand-in)"
