CREATE TABLE IF NOT EXISTS t_resilient_jobs (
	id uuid PRIMARY KEY,
	type text NOT NULL,
	entity_id text NOT NULL,
	entity_label text,
	domain_uid text NOT NULL,
	status text NOT NULL,
	attempt integer NOT NULL DEFAULT 0,
	error text,
	created_at timestamptz NOT NULL DEFAULT now(),
	updated_at timestamptz NOT NULL DEFAULT now()
);

-- At most one active job per type, entity and domain: the target of create's ON CONFLICT clause.
CREATE UNIQUE INDEX IF NOT EXISTS t_resilient_jobs_active_key ON t_resilient_jobs (type, entity_id, domain_uid)
	WHERE status IN ('PENDING', 'RUNNING', 'RETRY');
