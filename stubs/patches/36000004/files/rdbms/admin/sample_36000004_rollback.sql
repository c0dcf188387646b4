-- Sample rollback SQL of patch 36000004
exec dbms_stats.delete_dictionary_stats;
